/*
 * Wires up the techbuis client side. Incoming buis rides go to BuisRitten, which advances them
 * after every client tick. The direction and filter block entities share one renderer, and three
 * menu types get their screens on the mod bus.
 */
package nl.qualero.guhs.feature.techbuis.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.techbuis.BuisPayloads;
import nl.qualero.guhs.feature.techbuis.TechbuisFeature;

public final class TechbuisClient {

    public static void init(IEventBus modBus) {
        // ontvangen buis-ritten gaan naar BuisRitten, die ze elke client-tick bijwerkt
        BuisPayloads.ontvanger = BuisRitten::ontvang;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> BuisRitten.tick());

        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(TechbuisFeature.RICHTING_BE.get(), BuisStukRenderer::new);
            // Both block entity types are drawn by the same BuisStukRenderer constructor, so that
            // renderer must handle either kind.
            e.registerBlockEntityRenderer(TechbuisFeature.FILTER_BE.get(), BuisStukRenderer::new);
        });

        // het filter-scherm, hetzelfde GUI als de voorraadmeter
        modBus.addListener((RegisterMenuScreensEvent e) -> {
            e.register(TechbuisFeature.FILTER_MENU.get(), FilterScreen::new);
            e.register(TechbuisFeature.VOORRAADMETER_MENU.get(), FilterScreen::new);
            // The opzuiger menu is the only one here with a screen of its own.
            e.register(TechbuisFeature.OPZUIGER_MENU.get(), OpzuigerScreen::new);
        });
    }

    private TechbuisClient() {}
}

/*
 * Client-side wiring on the mod event bus: links VwDraaiRenderer to the DRAAI_BE block entity type
 * and lets that renderer register its standalone part models. init must run before those
 * registration events fire.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwDecoRegistry;

/** Client-only: registreert de renderer van de bewegende deco-blokken en hun losse deelmodellen. */
public final class VwDecoClient {

    private VwDecoClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(VwDecoRegistry.DRAAI_BE.get(), VwDraaiRenderer::new));
        modBus.addListener(VwDraaiRenderer::registerModels);
    }
}

/*
 * Hooks the windmill's client side into the mod event bus: one listener binds the sail block
 * entity type to its renderer, and another registers that renderer's standalone sail model.
 */
package nl.qualero.guhs.feature.molentje.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.molentje.MolentjeFeature;

/** Client-registratie van het molentje: renderer en los model voor de draaiende wieken. */
public final class MolentjeClient {
    private MolentjeClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(MolentjeFeature.WIEKEN_BE.get(), WiekenRenderer::new));
        modBus.addListener(WiekenRenderer::registerModels);
    }
}

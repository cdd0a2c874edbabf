/*
 * Registers VitrineRenderer for the Vitrine block entity type on the mod event bus.
 */
package nl.qualero.guhs.feature.vadsrijk.vitrine.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.vadsrijk.vitrine.Vitrine;

/** De Vitrine-client-wiring: koppelt de renderer aan het block-entity-type. */
public final class VitrineClient {

    private VitrineClient() {
    }

    public static void init(IEventBus modBus) {
        // Vitrine.BE is only resolved when the renderers event fires, so init must run before
        // then.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers r) -> r.registerBlockEntityRenderer(Vitrine.BE.get(), VitrineRenderer::new));
    }
}

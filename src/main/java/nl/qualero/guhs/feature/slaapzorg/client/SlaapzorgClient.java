package nl.qualero.guhs.feature.slaapzorg.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.slaapzorg.SlaapzorgFeature;

/**
 * Client-registraties van de slaapzorg.
 */
public final class SlaapzorgClient {

    private SlaapzorgClient() {}

    /**
     * Registreert de renderer en het losse model van de mobiel.
     */
    public static void init(final IEventBus modBus) {
        // Both registrations go on the mod bus; the renderer needs the block entity type from
        // MOBIEL_BE.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(SlaapzorgFeature.MOBIEL_BE.get(), MobielRenderer::new));
        // Loads the separate turning model used by the renderer.
        modBus.addListener(MobielRenderer::registerModels);
    }
}

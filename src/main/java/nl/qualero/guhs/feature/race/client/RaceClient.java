/*
 * Binds RaceGhostRenderer to the race ghost type when the client registers entity renderers. init
 * needs the mod event bus.
 */
package nl.qualero.guhs.feature.race.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.race.RaceFeature;

/** Clientkant van de race: de renderer van de spookguh. */
public final class RaceClient {

    private RaceClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(RaceFeature.RACE_GHOST.get(), RaceGhostRenderer::new));
    }
}

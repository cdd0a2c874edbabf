/*
 * Registers the client renderer for the statue block entity on the mod bus, then lets PlekAClient
 * and PlekBClient register their own client parts.
 */
package nl.qualero.guhs.feature.park.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.park.ParkFeature;
import nl.qualero.guhs.feature.park.plek.client.PlekAClient;
import nl.qualero.guhs.feature.park.plek.client.PlekBClient;

/** Client-kant van 't park: de renderer van 't beeld-blok en de plekken. */
public final class ParkClient {

    /**
     * Must be given the mod event bus, since the renderer is only registered when that bus fires
     * RegisterRenderers.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
            event.registerBlockEntityRenderer(ParkFeature.BEELD_BE.get(), BeeldRenderer::new));
        PlekAClient.init(modBus);
        PlekBClient.init(modBus);
    }

    /**
     * Holds only static setup, so it is never instantiated.
     */
    private ParkClient() {}
}

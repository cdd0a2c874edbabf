/*
 * During the renderer registration event, binds the three pet entity types to the shared
 * Landdiertjes renderer. Each gets its own name string and a float value: 0.2 for the mouse and
 * 0.3 for both schillies.
 */
package nl.qualero.guhs.feature.piep.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.landdiertjes.client.LanddiertjesClient;
import nl.qualero.guhs.feature.piep.PiepFeature;

/** Clientkant van Piep: de renderers van de piepdiertjes. */
public final class PiepClient {

    private PiepClient() {}

    /**
     * Must be called with the mod event bus, because RegisterRenderers is fired there.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(PiepFeature.PIEPPIEPMUISJE.get(), c -> new LanddiertjesClient.LanddierRenderer<>(c, "pieppiepmuisje", 0.2F));
            e.registerEntityRenderer(PiepFeature.SCHILLY.get(), c -> new LanddiertjesClient.LanddierRenderer<>(c, "schilly", 0.3F));
            e.registerEntityRenderer(PiepFeature.POEPSCHILLY.get(), c -> new LanddiertjesClient.LanddierRenderer<>(c, "poepschilly", 0.3F));
        });
    }
}

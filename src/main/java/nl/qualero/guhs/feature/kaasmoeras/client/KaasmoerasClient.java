/*
 * Registers the client renderers for the two kaasmoeras entity types, reusing the shared
 * land-animal and bird renderers and giving each a name string and a float.
 */
package nl.qualero.guhs.feature.kaasmoeras.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.kaasmoeras.KaasmoerasFeature;
import nl.qualero.guhs.feature.landdiertjes.client.LanddiertjesClient;
import nl.qualero.guhs.feature.vogels.client.VogelsClient;

/** Clientkant van het kaasmoeras: de renderers van de kikkerguh en de kaasmot. */
public final class KaasmoerasClient {

    private KaasmoerasClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The holders are resolved inside the event, when the entity types exist; registering
            // a type twice would replace its earlier renderer.
            e.registerEntityRenderer(KaasmoerasFeature.KIKKERGUH.get(), c -> new LanddiertjesClient.LanddierRenderer<>(c, "kikkerguh", 0.3F));
            e.registerEntityRenderer(KaasmoerasFeature.KAASMOT.get(), c -> new VogelsClient.VogelRenderer<>(c, "kaasmot", 0.15F));
        });
    }
}

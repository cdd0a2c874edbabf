/*
 * Registers client renderers for the three water creature types. The two fliers reuse
 * VogelRenderer with asset names equal to their type ids and a 0.1 shadow. GuhEendjeEntity gets
 * NoopRenderer, so it exists and moves on the client but is never drawn.
 */
package nl.qualero.guhs.feature.waterdiertjes.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.vogels.client.VogelsClient;
import nl.qualero.guhs.feature.waterdiertjes.WaterdiertjesFeature;

/** Clientkant van de waterdiertjes: de renderers van de fladderaars bij het water, en van het guheendje (dat niets tekent: er is geen model van). */
public final class WaterdiertjesClient {

    private WaterdiertjesClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(WaterdiertjesFeature.KNABBELVLINDERTJE.get(), c -> new VogelsClient.VogelRenderer<>(c, "knabbelvlindertje", 0.1F));
            e.registerEntityRenderer(WaterdiertjesFeature.GLIMGUHTJE.get(), c -> new VogelsClient.VogelRenderer<>(c, "glimguhtje", 0.1F));
            // Every registered entity type needs some renderer on the client, which is why the
            // eendje gets the no-op one.
            e.registerEntityRenderer(WaterdiertjesFeature.GUH_EENDJE.get(), NoopRenderer::new);
        });
    }
}

/*
 * On the client, gives the bath duck a renderer during the renderer registration event.
 * NoopRenderer draws nothing, so the duck exists and moves but stays invisible. The event lambda
 * only resolves BADEENDJE once registries are filled.
 */
package nl.qualero.guhs.feature.knuffelbad.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;

/**
 * Clientkant van Knuffelbad: het badeendje krijgt de renderer die niets tekent (er is geen model van).
 * {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class KnuffelbadClient {

    private KnuffelbadClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(KnuffelbadFeature.BADEENDJE.get(), NoopRenderer::new));
    }
}

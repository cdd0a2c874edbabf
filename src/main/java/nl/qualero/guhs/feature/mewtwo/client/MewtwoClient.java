/*
 * Client setup for Mewtwo: when renderers are registered, the Mew entity type gets NoopRenderer,
 * which draws nothing, so the entity exists in the world without a visible model. init needs the
 * mod bus for the listener to fire.
 */
package nl.qualero.guhs.feature.mewtwo.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.mewtwo.MewtwoFeature;

/**
 * Clientkant van Mewtwo: Mew, een plaatshouder die alleen in de scènes meespeelt, krijgt de renderer die
 * niets tekent. {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class MewtwoClient {

    private MewtwoClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(MewtwoFeature.MEW.get(), NoopRenderer::new));
    }
}

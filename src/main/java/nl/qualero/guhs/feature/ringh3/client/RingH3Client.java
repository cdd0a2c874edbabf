/*
 * Client hook for RingH3. It gives the barbecue-rog entity type a NoopRenderer, so the client has
 * a renderer for that type but draws nothing for it.
 */
package nl.qualero.guhs.feature.ringh3.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.ringh3.RingH3Feature;

/**
 * Clientkant van RingH3: de barbecuerog, een plaatshouder die alleen in de scènes meespeelt, krijgt de
 * renderer die niets tekent. {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class RingH3Client {

    private RingH3Client() {}

    public static void init(IEventBus modBus) {
        // BARBECUEROG.get() is called inside the listener, so it only resolves when the renderer
        // event fires, after the entity type has been registered.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(RingH3Feature.BARBECUEROG.get(), NoopRenderer::new));
    }
}

/*
 * Hooks the ride client side into the mod event bus: the block entity renderer, an invisible seat
 * entity renderer, and standalone model registration.
 */
package nl.qualero.guhs.feature.kermisritten.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.kermisritten.KermisrittenFeature;

public final class KermisrittenClient {

    private KermisrittenClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(KermisrittenFeature.RIT_BE.get(), KermisritRenderer::new);
            // de stoel-entiteit is onzichtbaar; de molen tekent hem zelf.
            event.registerEntityRenderer(KermisrittenFeature.STOEL.get(), NoopRenderer::new);
        });
        // The listener's event type comes from the parameter of `registerModels`.
        modBus.addListener(KermisritRenderer::registerModels);
    }
}

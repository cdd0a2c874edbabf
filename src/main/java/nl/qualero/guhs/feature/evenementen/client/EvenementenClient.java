/*
 * Registers the renderers for the event feature's three entity types on the mod event bus: the
 * parade entity uses the mod's own renderer, and both falling entities are drawn as thrown items.
 */
package nl.qualero.guhs.feature.evenementen.client;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.evenementen.EvenementenFeature;

public final class EvenementenClient {

    private EvenementenClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(EvenementenFeature.PARADE_GUH.get(), GuhRenderer::new);
            // ThrownItemRenderer takes a scale and a full-bright flag. The falling snack is drawn
            // at 1.1 scale with normal lighting, while the star below is drawn at double that size
            // and fully lit.
            e.registerEntityRenderer(EvenementenFeature.VALLENDE_KNABBEL.get(), ctx -> new ThrownItemRenderer<>(ctx, 1.1F, false));
            e.registerEntityRenderer(EvenementenFeature.VALLENDE_STER.get(), ctx -> new ThrownItemRenderer<>(ctx, 2.2F, true));
        });
    }
}

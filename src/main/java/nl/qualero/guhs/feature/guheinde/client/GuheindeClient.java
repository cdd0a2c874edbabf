/*
 * Registers the entity renderers for the guheinde feature on the mod bus when the renderer
 * registration event fires. Four entities get their own renderer classes, with the larva reusing
 * `MikaRenderer`. The eye and the fat ball are drawn as thrown items.
 */
package nl.qualero.guhs.feature.guheinde.client;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.MikaRenderer;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/** Client-only opzet van de guheinde-feature: entiteitrenderers. */
public final class GuheindeClient {

    public static void init(final IEventBus modBus) {
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(GuheindeFeature.OPPER_MIKA.get(), OpperMikaRenderer::new);
            e.registerEntityRenderer(GuheindeFeature.HONGERIGE_ENDERGUH.get(), HongerigeEnderguhRenderer::new);
            e.registerEntityRenderer(GuheindeFeature.KNABBELKRISTAL_ENTITY.get(), KnabbelkristalRenderer::new);
            // The larva shares the renderer class used for Mika.
            e.registerEntityRenderer(GuheindeFeature.MIKA_LARFJE.get(), MikaRenderer::new);

            // Ogen en vetballen worden getekend als gegooide items.
            e.registerEntityRenderer(
                GuheindeFeature.OOG_ENTITY.get(),
                context -> new ThrownItemRenderer<>(context, 1.0F, true)
            );
            // The float is the draw scale, so the fat ball is drawn at 1.4 against the eye's 1.0.
            // The boolean is the full-bright flag, set for the eye but not for the fat ball.
            e.registerEntityRenderer(
                GuheindeFeature.MIKA_VETBAL.get(),
                context -> new ThrownItemRenderer<>(context, 1.4F, false)
            );
        });
    }

    private GuheindeClient() {}
}

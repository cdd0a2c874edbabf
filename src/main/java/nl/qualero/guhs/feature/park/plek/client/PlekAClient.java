/*
 * Registers the client-side renderers for plek A on the mod event bus. The ZITJE entity gets a
 * no-op renderer, so it is never drawn, and the Knabbelkoi gets a GeckoLib renderer. That renderer
 * takes its model from the "koi" geo resources but always returns one fixed texture, whatever the
 * render state.
 */
package nl.qualero.guhs.feature.park.plek.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.park.plek.Knabbelkoi;
import nl.qualero.guhs.feature.park.plek.PlekA;

/** Client-kant van plek A: model/renderers van de Knabbelkoi. */
public final class PlekAClient {

    /**
     * Call this with the mod bus. Both registry holders are resolved with get() only when
     * RegisterRenderers fires, not at init time.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(PlekA.ZITJE.get(), NoopRenderer::new);
            e.registerEntityRenderer(PlekA.KNABBELKOI.get(), KnabbelkoiRenderer::new);
        });
    }

    /** Geckolib-renderer met vaste koi-textuur op een geo-model. */
    public static class KnabbelkoiRenderer extends GeoEntityRenderer<Knabbelkoi, LivingEntityRenderState> {
        public KnabbelkoiRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<Knabbelkoi>(Guhs.id("koi")) {
                @Override
                public Identifier getTextureResource(GeoRenderState s) {
                    // The render state is ignored here, so every Knabbelkoi uses the same texture.
                    return Guhs.id("textures/entity/knabbelkoi.png");
                }
            });
            // A small 0.25 shadow radius to match a small fish model.
            this.shadowRadius = 0.25F;
        }
    }

    private PlekAClient() {}
}

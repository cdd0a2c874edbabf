/*
 * Registers GeckoLib renderers for the two entity types of this chapter through a listener on the
 * mod event bus. Each renderer draws its geo model and adds one layer that submits the same model
 * a second time with a render type from GuhRenderTypes.eyes, built on a separate glow texture.
 * init must run with the mod bus before the renderer registration event fires.
 */
package nl.qualero.guhs.feature.einde2.h1lucht.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.einde2.h1lucht.E2H1LuchtFeature;
import nl.qualero.guhs.feature.einde2.h1lucht.KaasbolEntity;
import nl.qualero.guhs.feature.einde2.h1lucht.LuchtbalEntity;

/** Geo-renders voor hoofdstuk 1 - Lucht: Kaasbol en de luchtbal, elk met een gloeilaag. */
public final class E2H1LuchtClient {

    /**
     * The listener only registers renderers when EntityRenderersEvent.RegisterRenderers is posted,
     * so this method has to be called during mod setup, not later.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The deferred entity types are resolved here, inside the event; the constructor
            // references receive the renderer context each time the game builds a renderer.
            e.registerEntityRenderer(E2H1LuchtFeature.KAASBOL.get(), KaasbolRenderer::new);
            e.registerEntityRenderer(E2H1LuchtFeature.LUCHTBAL.get(), LuchtbalRenderer::new);
        });
    }

    /**
     * The same layout as LuchtbalRenderer; only the model id, glow texture and shadow size differ.
     */
    public static class KaasbolRenderer extends GeoEntityRenderer<KaasbolEntity, EntityRenderState> {
        private static final Identifier GLOED =
                Guhs.id("textures/entity/kaasbol_gloed.png");

        public KaasbolRenderer(EntityRendererProvider.Context ctx) {
            // DefaultedEntityGeoModel derives the geo, texture and animation resources from the
            // single id "kaasbol" using GeckoLib's default folder layout.
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("kaasbol")));
            // Shadow radius in blocks; much larger than the 0.3 of the luchtbal.
            this.shadowRadius = 0.8F;
            this.withRenderLayer(new GeoRenderLayer<KaasbolEntity, Void, EntityRenderState>(this) {
                @Override
                public void submitRenderTask(RenderPassInfo<EntityRenderState> info,
                        SubmitNodeCollector nodes) {
                    // Without this check the glow pass would be submitted even when the base model
                    // is skipped, leaving a floating glow.
                    if (info.willRender()) {
                        // The model is submitted again through an order-1 collector with the glow
                        // render type, so the glow texture is drawn as its own pass over the same
                        // bones.
                        getRenderer().submitRenderTasks(info, nodes.order(1),
                                GuhRenderTypes.eyes(GLOED));
                    }
                }
            });
        }
    }

    public static class LuchtbalRenderer extends GeoEntityRenderer<LuchtbalEntity, EntityRenderState> {
        private static final Identifier GLOED =
                Guhs.id("textures/entity/einde2_h1_lucht_luchtbal_gloed.png");

        public LuchtbalRenderer(EntityRendererProvider.Context ctx) {
            // Model id and glow texture both use the full "einde2_h1_lucht_luchtbal" name, unlike
            // the Kaasbol files.
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("einde2_h1_lucht_luchtbal")));
            this.shadowRadius = 0.3F;
            this.withRenderLayer(new GeoRenderLayer<LuchtbalEntity, Void, EntityRenderState>(this) {
                @Override
                public void submitRenderTask(RenderPassInfo<EntityRenderState> info,
                        SubmitNodeCollector nodes) {
                    if (info.willRender()) {
                        getRenderer().submitRenderTasks(info, nodes.order(1),
                                GuhRenderTypes.eyes(GLOED));
                    }
                }
            });
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private E2H1LuchtClient() {}
}

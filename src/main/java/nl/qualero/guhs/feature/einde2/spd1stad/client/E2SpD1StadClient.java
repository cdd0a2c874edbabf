/*
 * Registers a GeckoLib renderer for the lesboot entity type and defines how it is drawn, using the
 * "vetbootje" model with three textured passes over the same geometry. Each frame, addRenderData
 * stores an interpolated yaw in the render state under a data ticket, and applyRotations reads it
 * back to turn the model.
 */
package nl.qualero.guhs.feature.einde2.spd1stad.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.einde2.spd1stad.E2SpD1StadFeature;
import nl.qualero.guhs.feature.einde2.spd1stad.LesbootEntity;

/** Clientkant van SP D1 Stad: renderer voor de lesboot. */
public final class E2SpD1StadClient {
    private E2SpD1StadClient() {
    }

    /**
     * Call this with the mod event bus before renderers are registered. The listener maps the
     * LESBOOT entity type to the LesbootRenderer constructor.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(E2SpD1StadFeature.LESBOOT.get(), LesbootRenderer::new));
    }

    public static class LesbootRenderer extends GeoEntityRenderer<LesbootEntity, EntityRenderState> {
        /**
         * Key that carries the interpolated yaw from addRenderData to applyRotations.
         */
        private static final DataTicket<Float> YAW =
                DataTicket.create("guhs_einde2_sp_d1_stad_yaw", Float.class);
        private static final Identifier KLEUR = Guhs.id("textures/entity/vetbootje_kleur_orange.png");
        private static final Identifier ZEIL = Guhs.id("textures/entity/vetbootje_zeil_ster.png");
        private static final Identifier GLOED = Guhs.id("textures/entity/vetbootje_gloed.png");

        public LesbootRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("vetbootje")));
            this.shadowRadius = 0.9f;
            // The layer draws the whole model three times, once per texture.
            withRenderLayer(new GeoRenderLayer<LesbootEntity, Void, EntityRenderState>(this) {
                @Override
                public void submitRenderTask(RenderPassInfo<EntityRenderState> renderPassInfo, SubmitNodeCollector collector) {
                    // Returns early so no passes are queued when this render pass will not be
                    // drawn.
                    if (!renderPassInfo.willRender()) return;
                    // The order values 1, 2 and 3 set the submission sequence: the colour texture
                    // first, then the sail texture, then the GuhRenderTypes.eyes pass.
                    getRenderer().submitRenderTasks(renderPassInfo, collector.order(1),
                            RenderTypes.entityCutout(KLEUR));
                    getRenderer().submitRenderTasks(renderPassInfo, collector.order(2),
                            RenderTypes.entityCutout(ZEIL));
                    getRenderer().submitRenderTasks(renderPassInfo, collector.order(3),
                            GuhRenderTypes.eyes(GLOED));
                }
            });
        }

        @Override
        protected AABB getBoundingBoxForCulling(LesbootEntity entity) {
            // The culling box grows by 1.2 on each horizontal side and by 2.4 upward only. A 1 by
            // 1 box becomes 3.4 wide and 2.4 taller.
            return entity.getBoundingBox().inflate(1.2, 0.0, 1.2).expandTowards(0.0, 2.4, 0.0);
        }

        @Override
        public void addRenderData(LesbootEntity entity, @Nullable Void relatedObject,
                                  EntityRenderState renderState, float partialTick) {
            // rotLerp blends along the shortest arc: with yRotO 350, yRot 10 and partialTick 0.5
            // the result is 0, not 180.
            renderState.addGeckolibData(YAW, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()));
        }

        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> renderPassInfo, PoseStack poseStack,
                                      float nativeScale) {
            // This is null if no yaw was stored, and then only the lift below is applied.
            Float yaw = renderPassInfo.getGeckolibData(YAW);
            // Lifts the model 0.2 blocks. Super is not called, so these transforms replace the
            // default rotations.
            poseStack.translate(0.0, 0.2, 0.0);
            if (yaw != null) {
                // For example, a yaw of 0 turns the model 180 degrees, and a yaw of 90 turns it 90
                // degrees.
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
            }
        }
    }
}

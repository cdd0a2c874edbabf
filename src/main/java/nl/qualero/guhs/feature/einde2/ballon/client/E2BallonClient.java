package nl.qualero.guhs.feature.einde2.ballon.client;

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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.einde2.ballon.BallonActeur;
import nl.qualero.guhs.feature.einde2.ballon.E2BallonFeature;

/**
 * Client-side van de vredesballon: een [GeoEntityRenderer] met een eyes-laag (de gloed-textuur
 * via [GuhRenderTypes]), en de registratie van de renderer.
 */
public final class E2BallonClient {
    /** Render-schaal van de ballon. */
    public static final float SCHAAL = 3.0f;

    /** Registreert de renderer op de mod-bus. */
    public static void init(IEventBus modBus) {
        // Each renderer is built from the entity type the registry holds, so the type must already
        // be registered when this event fires.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(E2BallonFeature.VREDESBALLON_ACTEUR.get(), BallonRenderer::new));
    }

    public static class BallonRenderer extends GeoEntityRenderer<BallonActeur, EntityRenderState> {
        /** De geïnterpoleerde yaw als render-data. */
        private static final DataTicket<Float> YAW = DataTicket.create("guhs_einde2_trap5_ballon_yaw", Float.class);

        private static final Identifier GLOED = Guhs.id("textures/entity/einde2_trap5_ballon_vredesballon_gloed.png");

        public BallonRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<BallonActeur>(Guhs.id("einde2_trap5_ballon_vredesballon")));
            withScale(SCHAAL);
            shadowRadius = 0.0f; // geen grondschaduw

            // De gloed-laag: de gloed-textuur via `GuhRenderTypes.eyes`.
            withRenderLayer(new GeoRenderLayer<>(this) {
                @Override
                public void submitRenderTask(RenderPassInfo<EntityRenderState> pass, SubmitNodeCollector color) {
                    // Skip the glow when the main pass is skipped, so it is never drawn without
                    // the model under it.
                    if (!pass.willRender()) {
                        return;
                    }
                    // This draws the same geometry a second time with only the glow texture, in
                    // order slot 1 instead of the main pass's slot.
                    getRenderer().submitRenderTasks(pass, color.order(1), GuhRenderTypes.eyes(GLOED));
                }
            });
        }

        /**
         * The cull box is the hitbox widened by 7 blocks on each horizontal side (14 wider in
         * total) and raised 36 blocks upward only. The bottom stays level with the hitbox.
         */
        @Override
        protected AABB getBoundingBoxForCulling(BallonActeur ballon) {
            // Ruime cull-box: het model steekt ver buiten de eigen hitbox uit, vooral naar boven.
            return ballon.getBoundingBox().inflate(7.0, 0.0, 7.0).expandTowards(0.0, 36.0, 0.0);
        }

        @Override
        public void addRenderData(BallonActeur ballon, @Nullable Void related, EntityRenderState state, float tick) {
            // Blends the previous and current yaw by the partial tick. rotLerp takes the short way
            // round, so going from 350 to 10 passes through 0.
            state.addGeckolibData(YAW, Mth.rotLerp(tick, ballon.yRotO, ballon.getYRot()));
        }

        /**
         * Draait het model naar de yaw (180° min de yaw); zonder yaw-data geldt 0.
         */
        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> pass, PoseStack gr, float scaleModifier) {
            Float yaw = pass.getGeckolibData(YAW);
            // Example: a yaw of 90 turns the model by 90°. Without yaw data it turns by 180°.
            gr.mulPose(Axis.YP.rotationDegrees(180.0f - (yaw == null ? 0.0f : yaw)));
        }
    }

    private E2BallonClient() {
    }
}

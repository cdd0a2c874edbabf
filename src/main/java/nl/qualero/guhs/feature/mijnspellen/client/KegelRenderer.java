/*
 * Draws three entity types with the block model the entity supplies. extractRenderState copies the
 * per-frame data into State: the resolved model, a kind code, the fallen flag, the interpolated
 * yaw and the roll. submit turns by the yaw, applies a transform that depends on the kind, and
 * then submits the model.
 */
package nl.qualero.guhs.feature.mijnspellen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelEntity;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelgrotFeature;

/** Teken een kegel, een bal of een schuif zoals die in de juiste stand ligt. */
public class KegelRenderer extends EntityRenderer<KegelEntity, KegelRenderer.State> {
    /** Een kegel wordt kleiner getekend dan het blokmodel. */
    private static final float KEGEL_SCHAAL = 0.6f;

    /**
     * One display context is shared by every renderer instance when models are resolved.
     */
    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();

    public static class State extends EntityRenderState {
        final BlockModelRenderState block = new BlockModelRenderState();
        int soort;
        boolean om;
        float yaw;
        float rol;
    }

    public KegelRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.15f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(KegelEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The model is resolved again every frame from entity.model(), so a change of model on the
        // entity shows at once.
        Minecraft.getInstance().getBlockModelResolver().update(state.block, entity.model(), DISPLAY);
        // BAL gives 1 and SCHUIF gives 2; any other type, including the kegel, falls back to 0.
        state.soort = entity.getType() == KegelgrotFeature.BAL.get() ? 1
                : (entity.getType() == KegelgrotFeature.SCHUIF.get() ? 2 : 0);
        state.om = entity.om();
        state.yaw = entity.getYRot(partialTick);
        state.rol = entity.rol();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // The yaw is applied before any per-kind step, so each kind turns about the vertical axis
        // through the entity origin.
        pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        if (state.soort == 0) {
            if (state.om) {
                // Een omgevallen kegel ligt plat op de zij.
                pose.translate(0, 0.12, 0);
                // Pose steps act on the model in reverse order: it is centred, scaled, tipped 90
                // degrees about X and then raised 0.12 blocks.
                pose.mulPose(Axis.XP.rotationDegrees(90));
            }
            pose.scale(KEGEL_SCHAAL, KEGEL_SCHAAL, KEGEL_SCHAAL);
            // This shift happens inside the scale, so -0.5 moves 0.3 blocks and centres the
            // 0.6-wide model on the origin.
            pose.translate(-0.5, 0, -0.5); // blokmodel centreren
        } else if (state.soort == 1) {
            pose.translate(0, 0.2, 0); // rollen om het midden van de bal
            // The roll is kept within one turn in radians; for example, a rol of 7 becomes about
            // 0.717.
            pose.mulPose(Axis.XP.rotation(state.rol % (float) (Math.PI * 2)));
            // Together with the first shift, this moves the model's point (0.5, 0.2, 0.5) to the
            // pivot, so the ball rolls about a point 0.2 above its base.
            pose.translate(-0.5, -0.2, -0.5);
        } else {
            // De schuif wordt alleen gecentreerd.
            pose.translate(-0.5, 0, -0.5);
        }
        state.block.submitMultiLayer(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        // The pose is popped before super.submit, so nothing the base renderer submits is rotated
        // or scaled.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}

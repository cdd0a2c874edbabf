/*
 * Renders a spinning gear or shaft from a standalone model. extractRenderState copies the block's
 * kind, axis, on-flag, position and a tick-based time into State. submit turns that state into an
 * angle, orients the model along the axis, scales larger gears, and draws the "as" or "tandwiel"
 * part, adding "_aan" when on. Blocks whose coordinate sums differ in parity spin in opposite
 * directions, and the odd ones start 11.25 degrees ahead, so neighbouring gears look meshed.
 * getRenderBoundingBox widens the culling box to the gear's radius.
 */
package nl.qualero.guhs.feature.vksurvival.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vksurvival.DraaiBlock;
import nl.qualero.guhs.feature.vksurvival.VkKnoopBlock;

public class DraaiRenderer implements BlockEntityRenderer<DraaiBlock.Kern, DraaiRenderer.State> {

    /** Draaisnelheid in graden per spel-tick, vermenigvuldigd met de snelheid van de soort. */
    private static final float SNEL = 6.0f;

    /**
     * Filled anew each frame; the defaults here are also the fallbacks used when the block lacks a
     * property.
     */
    public static class State extends BlockEntityRenderState {
        DraaiBlock.Soort soort = DraaiBlock.Soort.KLEIN;
        Direction.Axis as = Direction.Axis.Y;
        boolean aan;
        double t;
        BlockPos pos = BlockPos.ZERO;
    }

    public DraaiRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DraaiBlock.Kern be, State state, float partialTick, Vec3 camera,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breakProgress);
        BlockState bs = be.getBlockState();
        state.soort = bs.getBlock() instanceof DraaiBlock d ? d.soort : DraaiBlock.Soort.KLEIN;
        state.as = bs.hasProperty(DraaiBlock.AXIS) ? bs.getValue(DraaiBlock.AXIS) : Direction.Axis.Y;
        state.aan = bs.hasProperty(VkKnoopBlock.AAN) && bs.getValue(VkKnoopBlock.AAN);
        state.pos = be.getBlockPos();
        // Game time wraps at 2,400,000 ticks, which at SNEL 6 is 14,400,000 degrees, a whole
        // number of turns, so a speed of 1 shows no jump at the wrap; without a level the gear
        // rests at its start angle.
        state.t = be.getLevel() == null ? 0.0 : (double) (be.getLevel().getGameTime() % 2_400_000L) + partialTick;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector c, CameraRenderState camera) {
        BlockPos p = s.pos;
        // Parity of the coordinate sum, e.g. (1,0,0) sums to 1, so that block is odd, turns
        // backwards and gets the offset.
        boolean even = ((p.getX() + p.getY() + p.getZ()) & 1) == 0;
        // Example: on, t = 10, speed 1 gives 60 degrees; at an odd position that becomes -60 +
        // 11.25 = -48.75. When off, the angle is 0 or 11.25.
        float hoek = (s.aan ? (float) ((s.t * SNEL * s.soort.snelheid) % 360.0) : 0f) * (even ? 1 : -1)
                + (even ? 0f : 11.25f);

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // The spin is always about local Z, so this first points local Z along the block's axis: a
        // yaw of 90 for X, a pitch of 90 for Y, nothing for Z.
        switch (s.as) {
            case X -> pose.mulPose(Axis.YP.rotationDegrees(90f));
            case Y -> pose.mulPose(Axis.XP.rotationDegrees(90f));
            case Z -> {}
        }
        pose.mulPose(Axis.ZP.rotationDegrees(hoek));
        // Grotere tandwielen worden naar hun straal geschaald (het model heeft straal 7/16);
        // de as en het kleine tandwiel blijven op modelmaat.
        if (s.soort != DraaiBlock.Soort.AS && s.soort != DraaiBlock.Soort.KLEIN) {
            // Only the two in-plane axes are scaled, so thickness along the axis is kept; e.g.
            // radius 1.5 gives 24/7, about 3.43.
            float f = s.soort.straal * 16f / 7f;
            pose.scale(f, f, 1f);
        }
        // Undone after the rotation and scale so both pivot on the block centre.
        pose.translate(-0.5, -0.5, -0.5);

        boolean as = s.soort == DraaiBlock.Soort.AS;
        String deel = (as ? "as" : "tandwiel") + (s.aan ? "_aan" : "");
        VkClient.model(pose, c, deel, s.lightCoords);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(DraaiBlock.Kern be) {
        BlockState bs = be.getBlockState();
        float r = bs.getBlock() instanceof DraaiBlock d ? d.soort.straal : 1f;
        // Grows the box by the radius but never below half a block; a non-gear block counts as
        // radius 1.
        return new AABB(be.getBlockPos()).inflate(Math.max(0.5, r));
    }
}

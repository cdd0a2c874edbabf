/*
 * Renders a meter block in one of two modes, picked by the block's display flag: an analogue
 * needle, or a text panel of network figures. extractRenderState works out the facing yaw. In
 * needle mode it eases the block entity's stored needle angle toward the target for STAND and adds
 * a tremor. In display mode it builds coloured text lines from the block entity's status, supply,
 * demand and buffer. submit then either turns and draws the needle model or lays the lines out
 * centred, at full brightness.
 */
package nl.qualero.guhs.feature.vksurvival.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadskracht.VadsNet;
import nl.qualero.guhs.feature.vksurvival.MeterBlock;

public class MeterRenderer implements BlockEntityRenderer<MeterBlock.Kern, MeterRenderer.State> {

    /**
     * Text scale of 0.01 block per font unit; a REGEL line height of 10 units is 0.1 block.
     */
    private static final float SCHAAL = 0.01f;
    private static final int REGEL = 10;

    private static final int GOUD = 0xFFFFD27A;
    private static final int TEKST = 0xFFFFE6EE;
    private static final int GROEN = 0xFF9CFFB0;
    private static final int ROOD = 0xFFFF8A8A;
    private static final int DOF = 0xFFD8A8C0;

    /**
     * Used only to measure line widths for centring.
     */
    private final Font font;

    public static class State extends BlockEntityRenderState {
        boolean display;
        float yaw;
        float naald;
        final List<Regel> regels = new ArrayList<>();
    }

    record Regel(FormattedCharSequence tekst, int kleur) {}

    public MeterRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MeterBlock.Kern be, State state, float partialTick, Vec3 camera,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breakProgress);
        BlockState bs = be.getBlockState();
        Direction f = bs.hasProperty(MeterBlock.FACING) ? bs.getValue(MeterBlock.FACING) : Direction.NORTH;
        // NORTH (yaw 180) maps to 0 and SOUTH (yaw 0) maps to 180.
        state.yaw = -f.toYRot() + 180f;
        state.display = bs.getBlock() instanceof MeterBlock m && m.display;
        state.regels.clear();

        if (!state.display) {
            int stand = bs.hasProperty(MeterBlock.STAND) ? bs.getValue(MeterBlock.STAND) : 0;
            // 27 degrees per stand step from -135, e.g. stand 5 points at 0 and stand 10 at 135.
            float doel = -135f + stand * 27f;
            // A stored angle below -500 counts as unset, so the needle jumps straight to its
            // target instead of sweeping in.
            if (be.naald < -500f) {
                be.naald = doel;
            }
            // Closes 8% of the remaining gap per extracted frame and keeps the result on the block
            // entity, so the easing runs across frames; from -135 toward 0 the first step reaches
            // -124.2.
            be.naald += (doel - be.naald) * 0.08f;
            double t = be.getLevel() == null ? 0.0 : (double) be.getLevel().getGameTime() + partialTick;
            // The tremor, up to 2.3 degrees, is added only to the drawn angle and only when stand
            // is above 0.
            state.naald = be.naald + (stand > 0 ? (float) (1.5 * Math.sin(t * 0.9) + 0.8 * Math.sin(t * 2.3)) : 0f);
            return;
        }

        VadsNet.Status st = be.status();
        state.regels.add(new Regel(Component.translatable("guhs.vk.display.titel").getVisualOrderText(), GOUD));
        // An empty network shows just the title and one dim line.
        if (st == VadsNet.Status.LEEG) {
            state.regels.add(new Regel(Component.translatable("guhs.vk.display.los").getVisualOrderText(), DOF));
            return;
        }
        state.regels.add(new Regel(Component.translatable("guhs.vk.display.geeft", be.aanbod()).getVisualOrderText(), TEKST));
        state.regels.add(new Regel(Component.translatable("guhs.vk.display.vraagt", be.vraag()).getVisualOrderText(), TEKST));
        // The 100L makes the multiplication long; e.g. buffer 250 of max 1000 gives 25. A max of 0
        // shows the no-battery line instead, so the division never runs.
        state.regels.add(new Regel(be.max() > 0
                ? Component.translatable("guhs.vk.display.batterij", be.buffer() * 100L / be.max()).getVisualOrderText()
                : Component.translatable("guhs.vk.display.geen_batterij").getVisualOrderText(),
                be.max() > 0 ? TEKST : DOF));
        // Any status other than these three, LEEG having returned above, reads as no source.
        String staatNaam = switch (st) {
            case DRAAIT -> "draait";
            case TE_ZWAAR -> "te_zwaar";
            case TE_GROOT -> "te_groot";
            default -> "geen_bron";
        };
        // The argument is the shortfall of demand over supply, clamped at 0. Running is shown
        // green, too heavy red, and anything else dim.
        state.regels.add(new Regel(Component.translatable("guhs.vk.display." + staatNaam,
                Math.max(0, be.vraag() - be.aanbod())).getVisualOrderText(),
                st == VadsNet.Status.DRAAIT ? GROEN : (st == VadsNet.Status.TE_ZWAAR ? ROOD : DOF)));
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector c, CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Needle mode: yaw to the facing, then the needle angle about Z, both pivoting on the
        // block centre.
        if (!s.display) {
            pose.mulPose(Axis.YP.rotationDegrees(s.yaw));
            pose.mulPose(Axis.ZP.rotationDegrees(s.naald));
            pose.translate(-0.5, -0.5, -0.5);
            VkClient.model(pose, c, "naald", 0xF000F0);
            pose.popPose();
            return;
        }
        // Net yaw is -f.toYRot(); the text then moves 0.3085 block along local −Z.
        pose.mulPose(Axis.YP.rotationDegrees(s.yaw - 180f));
        pose.translate(0f, 0f, -0.3085f);
        // Y is flipped because font coordinates grow downward.
        pose.scale(SCHAAL, -SCHAAL, SCHAAL);

        // Vertically centres the block of lines; e.g. 5 lines give -(50)/2 + 1 = -24.
        int y = -(s.regels.size() * REGEL) / 2 + 1;
        for (Regel r : s.regels) {
            // Each line is centred horizontally by starting at minus half its width.
            c.submitText(pose, -font.width(r.tekst()) / 2f, y, r.tekst(),
                    false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, r.kleur(), 0, 0);
            y += REGEL;
        }
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(MeterBlock.Kern be) {
        return new AABB(be.getBlockPos()).inflate(0.2);
    }
}

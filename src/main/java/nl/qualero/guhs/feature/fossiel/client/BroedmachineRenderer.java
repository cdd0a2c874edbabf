/*
 * Draws the egg inside the incubator block entity as a small, spinning sniffer-egg block model.
 * Each frame, extractRenderState reads the block entity's progress and game time and stores three
 * values in State: the resolved model, a spin angle and a wobble angle. submit then reads only
 * that State, moves the pose to the centre of the bulb and submits the model. If the block entity
 * holds no egg, the model stays empty and submit draws nothing.
 */
package nl.qualero.guhs.feature.fossiel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnifferEggBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.fossiel.BroedmachineBlockEntity;

/**
 * Het ei in de broedmachine: een sniffer-ei als block-model, dat draait en
 * barst naarmate het broeden vordert.
 */
public class BroedmachineRenderer implements BlockEntityRenderer<BroedmachineBlockEntity, BroedmachineRenderer.State> {

    /**
     * One display context is shared by every update call of this renderer.
     */
    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();

    private final BlockModelResolver blokken;

    /**
     * Holds one frame's values; draai and wiebel are angles in degrees.
     */
    public static class State extends BlockEntityRenderState {
        final BlockModelRenderState ei = new BlockModelRenderState();
        float draai;
        float wiebel;
    }

    public BroedmachineRenderer(BlockEntityRendererProvider.Context context) {
        this.blokken = context.blockModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BroedmachineBlockEntity be, State state, float partialTick, Vec3 camera,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breakProgress);
        // Clearing first stops a removed egg from keeping last frame's model, because submit skips
        // drawing only when this model is empty.
        state.ei.clear();
        if (be.ei() == null) return;

        // De barstjes van de sniffer-eieren (0-2): echte vooruitgang.
        float v = be.voortgang();
        // Maps progress to the sniffer egg's hatch stages: 0.5 gives 1, and 0.85 gives 2.
        int barst = v < 0.4f ? 0 : v < 0.8f ? 1 : 2;
        // The raw Property cast lets a plain int be passed to setValue.
        blokken.update(state.ei, Blocks.SNIFFER_EGG.defaultBlockState().setValue((Property) SnifferEggBlock.HATCH, barst), DISPLAY);

        // Without a level the time stays 0, so the egg sits still apart from partialTick.
        long nu = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        // The modulo keeps the float small. Over 3600 ticks the spin adds 3600×2.4 = 8640° (24
        // turns) or 3600×0.6 = 2160° (6 turns), both whole turns, so the wrap causes no jump.
        float t = nu % 3_600L + partialTick;
        // Sneller draaien tijdens het broeden; in de laatste tiende wiebelt het ei.
        state.draai = t * (be.bezig() ? 2.4f : 0.6f);
        // Above 90% progress the egg tilts up to 9° either way. Below that the wobble is 0.
        state.wiebel = v > 0.9f ? (float) Math.sin(t * 0.9f) * 9f : 0f;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.ei.isEmpty()) return;
        pose.pushPose();
        pose.translate(0.5d, 0.58d, 0.5d); // het midden van de bol
        pose.mulPose(Axis.YP.rotationDegrees(state.draai));
        pose.mulPose(Axis.ZP.rotationDegrees(state.wiebel));
        pose.scale(0.38f, 0.38f, 0.38f);
        // Applied after the scale, this offset shifts the model by half a scaled block. The
        // model's horizontal centre then sits on the rotation pivot, so it spins in place.
        pose.translate(-0.5d, 0.0d, -0.5d);
        state.ei.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(BroedmachineBlockEntity be) {
        // The 0.2-block margin around the block keeps the egg from being culled while it tilts.
        return new AABB(be.getBlockPos()).inflate(0.2);
    }
}

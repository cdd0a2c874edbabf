/*
 * Renders windmill sails from a standalone model. registerModels makes the model available under
 * the DRAAI key. Each frame, extractRenderState turns the block's turning flag, the game time and
 * the facing into an angle and a yaw stored in a State. submit reads only that State to build the
 * transform and submit the model. Turning sails take their angle from game time alone, so all
 * turning mills in a level share the same phase.
 */
package nl.qualero.guhs.feature.molentje.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.molentje.MolenBlokken;

/** Tekent de wieken van het molentje als los model, gedraaid naar de blokrichting
 * en, als de wieken draaien, om hun as volgens de wereldtijd. */
public class WiekenRenderer implements BlockEntityRenderer<MolenBlokken.WiekenBlockEntity, WiekenRenderer.State> {
    /** Los model van de draaiende wieken. */
    public static final StandaloneModelKey<BlockStateModelPart> DRAAI =
            new StandaloneModelKey(() -> "guhs:block/molenwieken_draai");
    /**
     * Uniform scale applied around the block centre, so the model's one-block coordinates grow
     * sevenfold; getRenderBoundingBox is widened to match.
     */
    public static final float SCHAAL = 7.0F;
    /** Graden per tik. */
    public static final float SNEL = 2.2F;
    /** Hoek van de wieken als ze stilstaan. */
    public static final float STIL = 15.0F;

    /** Hoek en richting van de wieken. */
    public static class State extends BlockEntityRenderState {
        /**
         * Spin about the sail axis in degrees, in [0, 360) while turning and STIL otherwise.
         */
        float hoek;
        /**
         * Facing as degrees from Direction.toYRot; submit negates it.
         */
        float yaw;
    }

    public WiekenRenderer(BlockEntityRendererProvider.Context context) {}

    public static void registerModels(ModelEvent.RegisterStandalone event) {
        event.register(DRAAI, SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/molenwieken_draai")));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MolenBlokken.WiekenBlockEntity wieken, State state, float partialTick,
                                   Vec3 camera, @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(wieken, state, partialTick, camera, breakProgress);
        BlockState bs = wieken.getBlockState();
        boolean draait = bs.hasProperty(MolenBlokken.Wieken.DRAAIT) && bs.getValue(MolenBlokken.Wieken.DRAAIT);
        long t = wieken.getLevel() == null ? 0 : wieken.getLevel().getGameTime();
        // Modulo 3600 keeps the float small without a visible jump, because 3600 ticks × 2.2 =
        // 7920 degrees, exactly 22 turns. Example: t = 3700 and partialTick = 0.5 give (100 + 0.5)
        // × 2.2 = 221.1 degrees. Without a level, t is 0.
        state.hoek = draait ? ((t % 3600L) + partialTick) * SNEL % 360.0F : STIL;
        // Blocks without FACING fall back to south, which keeps rendering possible for any state.
        Direction f = bs.hasProperty(HorizontalDirectionalBlock.FACING)
                ? bs.getValue(HorizontalDirectionalBlock.FACING) : Direction.SOUTH;
        state.yaw = f.toYRot();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Rotations and scale pivot on the block centre: move to the centre, yaw, spin, scale,
        // then move back so model coordinates 0..1 sit around that centre.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        // Draai de wieken om de Z-as.
        pose.mulPose(Axis.ZP.rotationDegrees(state.hoek));
        pose.scale(SCHAAL, SCHAAL, SCHAAL);
        pose.translate(-0.5, -0.5, -0.5);
        // Fetches the model each frame from the model manager by the key registered in
        // registerModels. It is drawn on the cutout sheet without tint or overlay, using the light
        // captured in the state.
        collector.submitBlockModel(pose, Sheets.cutoutBlockSheet(),
                List.of(Minecraft.getInstance().getModelManager().getStandaloneModel(DRAAI)),
                BlockModelRenderState.EMPTY_TINTS, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(MolenBlokken.WiekenBlockEntity wieken) {
        // The block box is grown by 12 on every side, because the sevenfold model reaches far past
        // its block and a tighter box could cull it while it is still on screen.
        return new AABB(wieken.getBlockPos()).inflate(12);
    }
}

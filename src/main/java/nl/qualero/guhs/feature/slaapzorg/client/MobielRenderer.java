/*
 * Draws the rotating part of a mobile block entity as a separately registered block model, spun
 * about the vertical axis through the block centre. Each frame, extractRenderState turns the game
 * time plus the partial tick into an angle, using the faster speed when the block state has a
 * positive SPEELT value. submit then applies that angle around the block centre before drawing the
 * model. The model must first be registered through registerModels, which SlaapzorgClient adds to
 * the mod bus, before getStandaloneModel can return it.
 */
package nl.qualero.guhs.feature.slaapzorg.client;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.slaapzorg.MobielBlockEntity;
import nl.qualero.guhs.feature.slaapzorg.SlaapBlokken;

/**
 * Tekent het draaiende deel van de mobiel; het draait sneller zolang de speeldoos speelt.
 */
public class MobielRenderer implements BlockEntityRenderer<MobielBlockEntity, MobielRenderer.State> {

    /**
     * Key under which registerModels registers the spinning-part model and under which submit
     * looks it up again.
     */
    public static final StandaloneModelKey<BlockStateModelPart> DRAAI =
            new StandaloneModelKey<>(() -> "guhs:block/mobiel_draai");

    public static class State extends BlockEntityRenderState {
        /**
         * Rotation in degrees, reduced modulo 360; extractRenderState sets it each frame and
         * submit reads it.
         */
        float hoek;
    }

    public MobielRenderer(final BlockEntityRendererProvider.Context context) {
    }

    public static void registerModels(final ModelEvent.RegisterStandalone event) {
        event.register(DRAAI, SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/mobiel_draai")));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final MobielBlockEntity mobiel, final State state, final float partialTick,
                                   final Vec3 cameraPosition,
                                   @Nullable final ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(mobiel, state, partialTick, cameraPosition, breakProgress);
        // hasProperty guards against block states without SPEELT, where getValue would throw; such
        // a state counts as not playing.
        final boolean speelt = mobiel.getBlockState().hasProperty(SlaapBlokken.Speeldoos.SPEELT)
                && mobiel.getBlockState().getValue(SlaapBlokken.Speeldoos.SPEELT) > 0;
        // Without a level the angle is computed from time 0.
        final long tijd = mobiel.getLevel() == null ? 0L : mobiel.getLevel().getGameTime();
        // Wrapping the time at 3600 ticks keeps the float product small with no visible jump,
        // since both speeds make whole turns over that span: 3600 × 0.8 = 2880 = 8 × 360 and 3600
        // × 3.5 = 12600 = 35 × 360. Example: time 7300, partialTick 0.5, playing gives (100 + 0.5)
        // × 3.5 = 351.75 degrees.
        state.hoek = ((tijd % 3600L) + partialTick) * (speelt ? SPEELT : RUSTIG) % 360f;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState cameraRenderState) {
        // The push and pop pair keeps this rotation from leaking into anything drawn later with
        // the same pose stack.
        poseStack.pushPose();
        // draaien rond het midden van het blok
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.hoek));
        poseStack.translate(-0.5, 0, -0.5);
        // Drawn on the cutout block sheet with no tints and no overlay, lit with the light value
        // carried in the state.
        collector.submitBlockModel(poseStack, Sheets.cutoutBlockSheet(),
                List.of(Minecraft.getInstance().getModelManager().getStandaloneModel(DRAAI)),
                BlockModelRenderState.EMPTY_TINTS, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /** Draaisnelheid in graden per tick zonder muziek. */
    public static final float RUSTIG = 0.8f;
    /** Draaisnelheid in graden per tick terwijl de speeldoos speelt. */
    public static final float SPEELT = 3.5f;

    @Override
    public AABB getRenderBoundingBox(final MobielBlockEntity mobiel) {
        // The box reaches half a block past the block on every side, 2 × 2 × 2 in all, so culling
        // is done against that larger area rather than the single block.
        return new AABB(mobiel.getBlockPos()).inflate(0.5);
    }
}

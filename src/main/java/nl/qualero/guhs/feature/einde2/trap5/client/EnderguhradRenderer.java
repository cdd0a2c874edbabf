package nl.qualero.guhs.feature.einde2.trap5.client;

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
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.einde2.trap5.Enderguhrad;
import nl.qualero.guhs.feature.techbron.BronBlock;

/**
 * De enderguhrad: de draaiende ring, de standaard en de getoonde guh, alles in één blok-renderer.
 */
public class EnderguhradRenderer implements BlockEntityRenderer<Enderguhrad.BlockEntityImpl, EnderguhradRenderer.State> {

    // Standalone modellen voor ring en standaard.
    public static final StandaloneModelKey<BlockStateModelPart> RING =
            new StandaloneModelKey<>(() -> "guhs:block/enderguhrad_ring");
    public static final StandaloneModelKey<BlockStateModelPart> STAND =
            new StandaloneModelKey<>(() -> "guhs:block/enderguhrad_stand");

    /** Het model is 1 blok; het wordt ×3 geschaald. */
    public static final float SIZE = 3f;

    /** Hoogte van de draaias van de ring, in modelcoördinaten. */
    private static final float HUB_Y = 7f / 8f;

    /** Doellengte van de getoonde guh, in blokken. */
    private static final float GUH_LENGTE = 1.6f;
    /** Lengte van het guh-model op schaal 1, in blokken. */
    private static final float GUH_MODEL_LENGTE = 23f / 16f;

    private final EntityRenderDispatcher entities;

    /** Alles wat submit nodig heeft, vooraf vastgelegd (ook de render-state van de guh). */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        float draai;
        float tijd;
        @Nullable EntityRenderState guh;
        /**
         * For a guh at scale 1 and age scale 1, fit = 1.6 / 1.4375 ≈ 1.11. At age scale 0.5 it is
         * ≈ 2.23.
         */
        float fit = 1f;
    }

    public EnderguhradRenderer(BlockEntityRendererProvider.Context context) {
        this.entities = context.entityRenderer();
    }

    public static void modellen(ModelEvent.RegisterStandalone event) {
        event.register(RING, SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/enderguhrad_ring")));
        event.register(STAND, SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/enderguhrad_stand")));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(Enderguhrad.BlockEntityImpl rad, State state, float partialTick,
                                   Vec3 camera, @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(rad, state, partialTick, camera, breakProgress);

        state.facing = rad.getBlockState().getValue(BronBlock.FACING);
        state.draai = rad.draai(partialTick);
        // Cleared first, so a state without a guh never keeps one from an earlier extraction.
        state.guh = null;

        GuhEntity guh = rad.toonGuh();
        if (guh != null) {
            // Schaal zodat de guh, ongeacht eigen grootte en leeftijd, GUH_LENGTE lang wordt.
            state.fit = GUH_LENGTE / (GUH_MODEL_LENGTE * guh.getScale() * guh.getAgeScale());
            // Animatieklok voor het zweven.
            state.tijd = guh.tickCount + partialTick;
            // Vaste draaiing, dwars op de standaard.
            guh.setYRot(90f);
            guh.yHeadRotO = 90f;
            guh.yHeadRot = 90f;
            guh.yBodyRotO = 90f;
            guh.yBodyRot = 90f;
            guh.setXRot(0f);
            // Must come after the rotations are set, since extraction copies them into the render
            // state.
            state.guh = entities.extractEntity(guh, partialTick);
            // Zelfde licht als het blok, zonder schaduw.
            state.guh.lightCoords = state.lightCoords;
            state.guh.shadowPieces.clear();
        }
    }

    // Het geschaalde model steekt buiten het eigen blok uit.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    // Ruimte voor de geschaalde schotel en de guh erboven.
    @Override
    public AABB getRenderBoundingBox(Enderguhrad.BlockEntityImpl rad) {
        // Widened 3 blocks sideways for the scaled model and 5 blocks up for the floating guh.
        return new AABB(rad.getBlockPos()).inflate(SIZE, 0, SIZE).expandTowards(0, 5, 0);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        ModelManager models = Minecraft.getInstance().getModelManager();
        poseStack.pushPose();

        // Rotation and scale are applied around the block's centre column, so the model grows
        // outward evenly while staying centred on the block.
        poseStack.translate(0.5, 0, 0.5);
        // Naar de plaatsrichting van het blok draaien.
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot() + 180f));
        poseStack.scale(SIZE, SIZE, SIZE);
        poseStack.translate(-0.5, 0, -0.5);
        // Standaard — stilstaand.
        collector.submitBlockModel(poseStack, Sheets.cutoutBlockSheet(),
                List.of(models.getStandaloneModel(STAND)), BlockModelRenderState.EMPTY_TINTS,
                state.lightCoords, OverlayTexture.NO_OVERLAY, 0);

        // De draaiende ring, om de hub.
        poseStack.pushPose();
        // Rotates about the Z axis through the hub. Because the pose is already scaled, this is
        // the 2.625-block-high axis in the world.
        poseStack.translate(0.5, HUB_Y, 0.5);
        poseStack.mulPose(Axis.ZP.rotationDegrees(state.draai));
        poseStack.translate(-0.5, -HUB_Y, -0.5);
        collector.submitBlockModel(poseStack, Sheets.cutoutBlockSheet(),
                List.of(models.getStandaloneModel(RING)), BlockModelRenderState.EMPTY_TINTS,
                state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
        // Pops both the ring and base poses. The guh is positioned in unscaled block space, so its
        // height is in blocks.
        poseStack.popPose();

        // De guh zweeft boven het rad, licht op en neer deinend.
        if (state.guh != null) {
            poseStack.pushPose();
            // Base height 2.175 blocks, bobbing ±0.08. One cycle is 2π / 0.15 ≈ 42 ticks.
            poseStack.translate(0.5, 2.175 + (0.08 * Math.sin(state.tijd * 0.15d)), 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot() + 180f));
            // Scaling after rotation keeps the guh's facing the same as the base while resizing it
            // to GUH_LENGTE.
            poseStack.scale(state.fit, state.fit, state.fit);
            entities.submit(state.guh, camera, 0, 0, 0, poseStack, collector);
            poseStack.popPose();
        }
    }
}

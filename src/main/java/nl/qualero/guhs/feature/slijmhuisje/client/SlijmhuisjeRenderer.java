package nl.qualero.guhs.feature.slijmhuisje.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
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
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.slijmhuisje.SlijmhuisjeBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Snoet;

/**
 * Tekent de slijmplas op het kussen van het slijmhuisje en de balletjes in de
 * schaal.
 *
 * Een wakkere plas springt op en neer en wordt bij de landing platter; een
 * slapende plas ademt alleen een beetje.
 */
public class SlijmhuisjeRenderer
        implements BlockEntityRenderer<SlijmhuisjeBlockEntity, SlijmhuisjeRenderer.State> {

    /** De binnenste slijmlaag, ondoorschijnend. */
    public static final StandaloneModelKey<BlockStateModelPart> SLIJM_BINNEN =
        new StandaloneModelKey<>(() -> "guhs:block/slijmhuisje_slijm_binnen");
    /** De doorschijnende buitenlaag, die mee schaalt met de binnenlaag. */
    public static final StandaloneModelKey<BlockStateModelPart> SLIJM_BUITEN =
        new StandaloneModelKey<>(() -> "guhs:block/slijmhuisje_slijm_buiten");
    /** Een slijmballetje in de schaal. */
    public static final StandaloneModelKey<BlockStateModelPart> BALLETJE =
        new StandaloneModelKey<>(() -> "guhs:block/slijmhuisje_balletje");

    /** Plek van de plas op het kussen, in blokken. */
    private static final float KUSSEN_Y = 1.75F;
    private static final float KUSSEN_Z = 1.5F;

    /** De ruimte boven het kussen; de sprong van de plas blijft daarbinnen. */
    private static final float RUIMTE = 1.1F;

    /** Waar de balletjes liggen, in pixels: {x, y, z}. */
    private static final int[][] BALLETJES = {
        { 8, 1, -10 }, { 6, 1, -12 }, { 8, 1, -13 }, { 6, 2, -9 },
    };

    public SlijmhuisjeRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static void registerModels(ModelEvent.RegisterStandalone event) {
        event.register(SLIJM_BINNEN,
            SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/slijmhuisje_slijm_binnen")));
        event.register(SLIJM_BUITEN,
            SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/slijmhuisje_slijm_buiten")));
        event.register(BALLETJE,
            SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/slijmhuisje_balletje")));
    }

    /** Hoe groot de plas bij {@code grootte} is: vanaf vier vol, vanaf twee
     *  0.8, daaronder de helft. */
    static float schaal(int grootte) {
        // Example: 5 gives 1, 3 gives 0.8, 1 gives 0.5. Zero never draws a puddle.
        return grootte >= 4 ? 1f : grootte >= 2 ? 0.8f : 0.5f;
    }

    /** Alles wat de render per frame nodig heeft, voorgekauwd. */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int grootte;
        /**
         * Holds the ball count from huisje.schaal(), not the factor from schaal(int).
         */
        int schaal;
        boolean wakker;
        /** 0 &#8212; 1 over &#233;&#233;n sprongcyclus. */
        float fase;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SlijmhuisjeBlockEntity huisje, State state, float partialTick,
                                   Vec3 camera,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // Must run first: the max() below compares against the light it filled in.
        BlockEntityRenderer.super.extractRenderState(huisje, state, partialTick, camera, breakProgress);
        state.facing   = huisje.voor();
        state.grootte  = huisje.grootte();
        state.schaal   = huisje.schaal();
        state.wakker   = huisje.snoet() != Snoet.SLAAPT;
        // Per huisje een eigen offset op de level-time, zodat niet alle plassen
        // tegelijk springen.
        long tijd = huisje.getLevel() == null ? 0 :
            huisje.getLevel().getGameTime() + (huisje.getBlockPos().asLong() % 40);
        // One cycle is 24 ticks, and partialTick smooths between ticks. Example: tijd % 24 = 12
        // with partialTick 0.5 gives 12.5 / 24, about 0.52.
        state.fase     = (tijd % 24L + partialTick) / 24.0F;

        // Het licht bij het kussen gebruiken als dat feller is.
        if (huisje.getLevel() != null) {
            state.lightCoords = Math.max(state.lightCoords,
                LevelRenderer.getLightCoords(huisje.getLevel(), huisje.kussen()));
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        ModelManager models = Minecraft.getInstance().getModelManager();

        // Draaien om het midden van het blok, naar de voorkant.
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // South (yRot 0) turns 180 degrees and north (180) not at all.
        pose.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot() + 180F));
        pose.translate(-0.5, 0, -0.5);

        // De slijmplas op het kussen.
        if (state.grootte > 0) {
            float s = SlijmhuisjeRenderer.schaal(state.grootte);
            float wit;
            float breed;
            float droog = 0f;
            if (state.wakker) {
                // Springen: hoger en smaller in de lucht, platter bij de landing.
                float sprong = (float) Math.sin(state.fase * Math.PI);
                // Height runs from 0.84 at landing to 1.08 at the top. Width runs from 1.08 to
                // 0.98.
                wit   = 0.84f + 0.24f * sprong;
                breed = 1.08f - 0.1f * sprong;
                // The lift is capped by 0.25·s and by the room left above the puddle. Example: s =
                // 1 gives min(0.25, 0.02) = 0.02; s = 0.5 gives min(0.125, 0.56) = 0.125. max()
                // keeps it from going negative.
                droog = sprong * Math.max(0f, Math.min(0.25f * s, RUIMTE - s * 1.08f));
            } else {
                // Slapend: alleen rustig ademen.
                float adem = (float) Math.sin(state.fase * Math.PI * 2.0) * 0.03f;
                wit   = 0.80f + adem;
                breed = 1.1f - adem;
            }
            // k is 1 at the smallest size and 2 when full.
            float k = s / 0.5f;
            pose.pushPose();
            pose.translate(0.5, KUSSEN_Y + droog, KUSSEN_Z);
            // Scaling after the translate keeps the puddle's base point on the pillow.
            pose.scale(k * breed, k * wit, k * breed);
            collector.submitBlockModel(pose, Sheets.cutoutBlockSheet(),
                List.of(models.getStandaloneModel(SLIJM_BINNEN)),
                BlockModelRenderState.EMPTY_TINTS, state.lightCoords,
                OverlayTexture.NO_OVERLAY, 0);
            // Same pose as the inner layer, so the outer layer always scales with it.
            collector.submitBlockModel(pose, Sheets.translucentBlockItemSheet(),
                List.of(models.getStandaloneModel(SLIJM_BUITEN)),
                BlockModelRenderState.EMPTY_TINTS, state.lightCoords,
                OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }

        // Een balletje per begonnen vier ballen in de schaal, hoogstens zoveel
        // als er plekken zijn.
        int n = Math.min(BALLETJES.length, (state.schaal + 3) / 4);
        for (int i = 0; i < n; i++) {
            pose.pushPose();
            // Pixels to blocks. The offsets sit in the rotated frame, so the balls turn with the
            // block.
            pose.translate(BALLETJES[i][0] / 16.0F, BALLETJES[i][1] / 16.0F, BALLETJES[i][2] / 16.0F);
            collector.submitBlockModel(pose, Sheets.cutoutBlockSheet(),
                List.of(models.getStandaloneModel(BALLETJE)),
                BlockModelRenderState.EMPTY_TINTS, state.lightCoords,
                OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }

        // Closes the rotation pushed before the puddle.
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(SlijmhuisjeBlockEntity huisje) {
        // Ruim genoeg voor de plas die boven en voor het blok uitsteekt.
        return new AABB(huisje.getBlockPos()).inflate(2.0, 3.0, 2.0);
    }
}

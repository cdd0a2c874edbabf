/*
 * Draws every kind of ride from a single block entity renderer, using part models that
 * `registerModels` registers under the keys built by `deel`. Each frame, `extractRenderState`
 * copies the ride's `soort`, facing yaw, animation time `t` and a light value into a `State`.
 * `submit` then works from the anchor block's centre turned to the facing, draws the loket, and
 * hands off to the ride-specific method. Those methods set the pose from angles and positions that
 * `KermisritSoort` computes from `t`. Every part goes through `teken`, which scales and centres
 * the model.
 */
package nl.qualero.guhs.feature.kermisritten.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.kermisritten.KermisritBlockEntity;
import nl.qualero.guhs.feature.kermisritten.KermisritSoort;

// Eén renderer voor alle ritten. Alle modellen komen van standalone-models,
// hier opgesomd als delen met hun schaal.
public class KermisritRenderer implements BlockEntityRenderer<KermisritBlockEntity, KermisritRenderer.State> {

    /**
     * Lower bound for block light on every part: the measured block light is raised to at least
     * this value, while sky light is kept as measured.
     */
    private static final int LAMPJES = 11;
    /**
     * `DELEN` and `KEYS` are always filled together by `deel`, so they share the same names;
     * `teken` reads both, and unboxing the scale fails with a NullPointerException for any name
     * that was never passed to `deel`.
     */
    private static final Map<String, Float> DELEN = new HashMap<>();
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> KEYS = new HashMap<>();

    /**
     * For example, `deel("rad_wiel", 10f)` stores scale 10 and a key whose path is
     * "guhs:block/kermisrit/rad_wiel", the same path `registerModels` later builds with `Guhs.id`.
     */
    private static void deel(String naam, float schaal) {
        DELEN.put(naam, schaal);
        KEYS.put(naam, new StandaloneModelKey<>(() -> "guhs:block/kermisrit/" + naam));
    }

    /**
     * These arrays supply both the registered part names and the names drawn later: `reuzenrad`
     * indexes this one directly with cabin numbers 0..7, so it needs at least 8 entries.
     */
    static final String[] RAD_KLEUREN =
            {"aqua", "orchidee", "boter", "pistache", "perzik", "korenbloem", "framboos", "lavendel"};
    static final String[] ZWEEF_KLEUREN = {"aqua", "orchidee", "boter"};
    static final String[] TWIST_KLEUREN = {"boter", "perzik", "orchidee"};

    static {
        // The scale is the size of the 16px model in blocks, so "booster_arm" at 16 spans 16
        // blocks across.
        deel("loket", 2f);

        deel("booster_arm", 16f);
        deel("booster_gondel_0", 3f);
        deel("booster_gondel_1", 3f);

        deel("rad_wiel", 10f);
        for (String k : RAD_KLEUREN) deel("rad_cabine_" + k, 3f);

        for (String k : ZWEEF_KLEUREN) deel("zweef_stoel_" + k, 5f);

        deel("twister_ster", 8f);
        for (String k : TWIST_KLEUREN) deel("twister_kruis_" + k, 4f);
    }

    /** De standalone-models registreren we hier. */
    public static void registerModels(ModelEvent.RegisterStandalone event) {
        // Walks `KEYS`, so every part added by `deel` gets a model, and only those parts do.
        for (var e : KEYS.entrySet()) {
            event.register(e.getValue(),
                    SimpleUnbakedStandaloneModel.simpleModelWrapper(Guhs.id("block/kermisrit/" + e.getKey())));
        }
    }

    /**
     * Until the first extract, `soort` stays ZWEEFMOLEN; `t` is whatever `rit.tijd(partialTick)`
     * returns and feeds every angle and position in `submit`.
     */
    public static class State extends BlockEntityRenderState {
        KermisritSoort soort = KermisritSoort.ZWEEFMOLEN;
        float yaw;
        double t;
    }

    public KermisritRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(KermisritBlockEntity rit, State state, float partialTick, Vec3 cameraPosition, @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // The super call fills the shared fields, including a default `lightCoords` that stays in
        // place when the level is null.
        BlockEntityRenderer.super.extractRenderState(rit, state, partialTick, cameraPosition, crumblingOverlay);
        state.soort = rit.soort();
        state.yaw = rit.facing().toYRot();
        state.t = rit.tijd(partialTick);
        if (rit.getLevel() != null) {
            // licht boven de top van de rit meten; de lampjes geven minstens 11 bloklicht.
            int licht = LevelRenderer.getLightCoords(rit.getLevel(),
                    rit.getBlockPos().above(state.soort.hoogte + 1));
            // For example, measured block light 4 and sky 15 packs to block 11 and sky 15;
            // measured block light 14 is kept at 14.
            state.lightCoords = LightCoordsUtil.pack(
                    Math.max(LightCoordsUtil.block(licht), LAMPJES), LightCoordsUtil.sky(licht));
        }
    }

    // Een deel tekenen op de huidige pose, geschaald naar zijn ontwerp-grootte.
    private void teken(String naam, State state, PoseStack pose, SubmitNodeCollector collector) {
        float schaal = DELEN.get(naam);
        pose.pushPose();
        pose.scale(schaal, schaal, schaal);
        // 16px-model → blok op 0, midden op 0.5 (zoals ieder block-model).
        pose.translate(-0.5, -0.5, -0.5);
        // The model is looked up from the model manager on every call, so `registerModels` must
        // have run for this key.
        collector.submitBlockModel(pose, Sheets.cutoutBlockSheet(),
                List.of(Minecraft.getInstance().getModelManager().getStandaloneModel(KEYS.get(naam))),
                BlockModelRenderState.EMPTY_TINTS, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        KermisritSoort s = state.soort;

        pose.pushPose();
        // naar het midden van het anker-blok, kijk-kant eruit.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));

        // Het loket van deze rit.
        pose.pushPose();
        // `loket` is given in the turned ride frame, so it follows the facing.
        pose.translate(s.loket.x, s.loket.y + 0.5, s.loket.z);
        teken("loket", state, pose, collector);
        pose.popPose();

        switch (s) {
            case BOOSTER -> booster(s, state, pose, collector);
            case ZWEEFMOLEN -> zweefmolen(s, state, pose, collector);
            case REUZENRAD -> reuzenrad(s, state, pose, collector);
            case TWISTER -> twister(s, state, pose, collector);
            // Any other kind gets only the loket.
            default -> {}
        }

        pose.popPose();
    }

    private void booster(KermisritSoort s, State state, PoseStack pose, SubmitNodeCollector collector) {
        // arm draait om zijn naaf.
        pose.pushPose();
        // The hub sits 40.5 blocks up and 4 forward; the arm then turns about its local Z axis by
        // `armHoek` radians.
        pose.translate(0, 4.5 * 9, 4);
        pose.mulPose(Axis.ZP.rotation((float) s.armHoek(state.t)));
        teken("booster_arm", state, pose, collector);
        pose.popPose();

        // de gondels zitten los van de arm zijn rotatie.
        for (int g = 0; g < 2; g++) {
            Vec3 m = s.gondel(g, state.t);
            pose.pushPose();
            pose.translate(m.x, m.y, m.z);
            teken("booster_gondel_" + g, state, pose, collector);
            pose.popPose();
        }
    }

    private void zweefmolen(KermisritSoort s, State state, PoseStack pose, SubmitNodeCollector collector) {
        // The swing-out angle is computed once and shared by all 12 seats.
        float uit = (float) s.zweefUit(state.t);
        for (int i = 0; i < 12; i++) {
            pose.pushPose();
            pose.translate(0, 12, 0);
            // Each seat is turned about Y at height 12, pushed 10 out along the turned X axis,
            // then tilted about Z, so the tilt always points away from the centre.
            pose.mulPose(Axis.YP.rotation((float) -s.zweefHoek(i, state.t)));
            pose.translate(10, 0, 0);
            pose.mulPose(Axis.ZP.rotation(uit)); // stoel zwaait naar buiten
            // Colours cycle through the 3 entries: seat 4 gives 4 % 3 = 1, so "orchidee".
            teken("zweef_stoel_" + ZWEEF_KLEUREN[i % ZWEEF_KLEUREN.length], state, pose, collector);
            pose.popPose();
        }
    }

    private void reuzenrad(KermisritSoort s, State state, PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(0, 19.5, 0);
        // The wheel turns about Z around its hub at height 19.5.
        pose.mulPose(Axis.ZP.rotation((float) s.radHoek(state.t)));
        teken("rad_wiel", state, pose, collector);
        pose.popPose();

        // The cabins are translated only, so they hang upright; `g` indexes `RAD_KLEUREN`
        // directly.
        for (int g = 0; g < 8; g++) {
            Vec3 m = s.cabine(g, state.t);
            pose.pushPose();
            pose.translate(m.x, m.y, m.z);
            teken("rad_cabine_" + RAD_KLEUREN[g], state, pose, collector);
            pose.popPose();
        }
    }

    private void twister(KermisritSoort s, State state, PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(0, 0.5, 0);
        // The star is lifted 0.5 and spun about Y by the negated `twisterHoek`.
        pose.mulPose(Axis.YP.rotation((float) -s.twisterHoek(state.t)));
        teken("twister_ster", state, pose, collector);
        pose.popPose();

        for (int a = 0; a < 3; a++) {
            Vec3 n = s.twisterNaaf(a, state.t);
            pose.pushPose();
            // Only x and z of each hub are used, and the height is fixed at 0.5; each kruis then
            // spins by its own `twisterKruis` angle.
            pose.translate(n.x, 0.5, n.z);
            pose.mulPose(Axis.YP.rotation((float) -s.twisterKruis(a, state.t)));
            teken("twister_kruis_" + TWIST_KLEUREN[a], state, pose, collector);
            pose.popPose();
        }
    }

    public boolean shouldRenderOffScreen() {
        return true; // zware ritten tonen buiten beeld nog
    }

    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(KermisritBlockEntity rit) {
        KermisritSoort s = rit.soort();
        // The anchor block grows by `bereik` on each horizontal side and upward by `hoogte + 24`;
        // for example, bereik 12 gives a 25-block square footprint.
        return new AABB(rit.getBlockPos())
                .inflate(s.bereik, 0, s.bereik)
                .expandTowards(0, s.hoogte + 24, 0);
    }
}

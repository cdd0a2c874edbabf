package nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.WapenVaandelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8Wapens;

/**
 * Het wapenvaandel: geen model maar rechtstreeks in de vertex‑consumer: de stok
 * (kruishout met goud), het doek erop, en daarop de wapenafbeelding. Bij de
 * paalvaandels staat een paal met gouden knop boven de dwarsbalk.
 */
public class WapenVaandelRenderer implements BlockEntityRenderer<WapenVaandelBlok.Leeg, WapenVaandelRenderer.State> {

    /**
     * One texture holds the cloth, wood and gold regions; the arms image is drawn from its own
     * texture.
     */
    private static final Identifier TEX = Guhs.id("textures/entity/vr_z8_wapenvaandel.png");

    /**
     * Regions of TEX as {u0, v0, u1, v1}, which vlak and doek read in that order.
     */
    private static final float[] DOEK = {0.0f, 0.0f, 0.625f, 1.0f};
    private static final float[] HOUT = {0.625f, 0.0f, 0.8125f, 1.0f};
    private static final float[] GOUD = {0.8125f, 0.0f, 1.0f, 0.1875f};

    /** Aantal stroken waarin het doek over zijn lengte golft. */
    private static final int STROKEN = 6;

    public static class State extends BlockEntityRenderState {
        WapenVaandelBlok.Soort soort = WapenVaandelBlok.Soort.ZAAL;
        float draai;
        float tijd;
        @Nullable WapenCache.Beeld beeld;
    }

    public WapenVaandelRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public AABB getRenderBoundingBox(WapenVaandelBlok.Leeg be) {
        // Grown 2.2 upward because the pole variant reaches 2.45 + 0.36 = 2.81 above the block
        // base; a smaller box would cull it too early.
        return new AABB(be.getBlockPos()).inflate(0.5, 2.2, 0.5);
    }

    /**
     * Wiens wapen hoort bij dit vaandel: bij het eervaandel de ridder van zijn
     * nummer, anders de eigen speler zodra het bijbehorende poort‑ of zaalbit
     * in de staat gezet is.
     */
    @Nullable
    private static UUID van(WapenVaandelBlok.Leeg be, BlockState s) {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player there are no arms to show, even for the honour banner.
        if (mc.player == null) return null;
        boolean jij = switch (s.getValue(WapenVaandelBlok.SOORT)) {
            case POORT -> (WapenCache.staat().poorten() & bit(be)) != 0;
            case ZAAL -> (WapenCache.staat().zalen() & bit(be)) != 0;
            // MOL ignores the block position and always tests the fixed value 8 in poorten.
            case MOL -> (WapenCache.staat().poorten() & 8) != 0;
            case EER -> false;
        };
        // For EER the bit test is ignored; the knight is chosen by the NUMMER property alone.
        return s.getValue(WapenVaandelBlok.SOORT) == WapenVaandelBlok.Soort.EER
                ? WapenCache.ridder(s.getValue(WapenVaandelBlok.NUMMER))
                : jij ? mc.player.getUUID() : null;
    }

    private static int bit(WapenVaandelBlok.Leeg be) {
        // One bit per order, by its index in ORDES. indexOf gives -1 for an order not in the list,
        // and 1 << -1 then tests bit 31.
        return 1 << Z8Wapens.ORDES.indexOf(Z8Wapens.orde(be.getBlockPos()));
    }

    @Override
    public void extractRenderState(WapenVaandelBlok.Leeg be, State state, float partialTick,
                                   Vec3 camera, @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breakProgress);
        BlockState s = be.getBlockState();
        // If the block has been replaced, the state keeps its previous values.
        if (!(s.getBlock() instanceof WapenVaandelBlok)) return;
        state.soort = s.getValue(WapenVaandelBlok.SOORT);
        // ROTATIE counts sixteenths of a turn, for example 4 gives -90 degrees.
        state.draai = -s.getValue(WapenVaandelBlok.ROTATIE) * 22.5f;
        // Dagklok plus een vaste verschuiving per blok, zodat niet alle vaandels gelijk golven.
        state.tijd = be.getLevel() == null ? 0
                : (be.getLevel().getGameTime() % 24000L) + partialTick + (be.getBlockPos().hashCode() & 63);
        // beeld may be null, and submit then draws only the pole or the white cloth.
        state.beeld = WapenCache.beeld(van(be, s));
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector c, CameraRenderState camera) {
        pose.pushPose();
        // To the block centre first, so the rotation and the MOL scaling pivot around the middle
        // of the base.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(s.draai));
        if (s.soort == WapenVaandelBlok.Soort.MOL) pose.scale(0.30f, 0.30f, 0.30f);
        boolean paal = s.soort == WapenVaandelBlok.Soort.EER || s.soort == WapenVaandelBlok.Soort.MOL;
        float top = paal ? 2.45f : 0.92f;           // Y van de bovenkant
        float z = paal ? 0.06f : -0.36f;            // z van stok én doek
        float b = 0.46f;                            // halve breedte van het doek
        float h = 1.75f;                            // doeklengte
        int licht = s.lightCoords;

        // Stok: kruishout plus gouden blokken aan de uiteinden.
        c.submitCustomGeometry(pose, RenderTypes.entityCutout(TEX), (p, vc) -> {
            // Crossbar 1.12 long and 0.08 thick, with gold caps at both ends.
            balk(vc, p, -0.56f, top - 0.04f, z - 0.04f, 0.56f, top + 0.04f, z + 0.04f, HOUT, licht);
            balk(vc, p, -0.64f, top - 0.07f, z - 0.07f, -0.55f, top + 0.07f, z + 0.07f, GOUD, licht);
            balk(vc, p, 0.55f, top - 0.07f, z - 0.07f, 0.64f, top + 0.07f, z + 0.07f, GOUD, licht);
            if (paal) {
                // Houten paal met gouden knop boven de dwarsbalk.
                balk(vc, p, -0.05f, 0f, -0.06f, 0.05f, top + 0.20f, 0.04f, HOUT, licht);
                balk(vc, p, -0.09f, top + 0.20f, -0.10f,
                        0.09f, top + 0.36f, 0.08f, GOUD, licht);
            }
        });
        WapenCache.Beeld w = s.beeld;
        // Zonder wapen hangt alleen bij een zaalvaandel een wit doek.
        if (w == null) {
            if (s.soort == WapenVaandelBlok.Soort.ZAAL) {
                // Copied into a local so the lambda captures the value and not the state object.
                float t = s.tijd;
                c.submitCustomGeometry(pose, RenderTypes.entityCutout(TEX),
                        (p, vc) -> doek(vc, p, b, top, h, z, t, 0f, 1f, 0f, 1f, 0xFFEDE6D6, licht, 0f, DOEK));
            }
        } else {
            // The arms span f 0.20 to 0.20 + 0.76 / 1.75 ≈ 0.63, so 0.76 long by 2 × 0.38 wide,
            // which keeps the image square. Offset 0.009 puts it in front of both cloth layers.
            float t = s.tijd;
            // The second layer sits 0.004 further out on each side, so the two layers do not fight
            // for the same depth. OR-ing 0xFF000000 forces full alpha whatever the colour's top
            // byte holds.
            c.submitCustomGeometry(pose, RenderTypes.entityCutout(TEX), (p, vc) -> {
                doek(vc, p, b, top, h, z, t, 0f, 1f, 0f, 1f, 0xFF000000 | w.kleur2(), licht, 0f, DOEK);
                // Kleur één iets smaller en korter ervoor, zodat kleur twee als rand overblijft.
                doek(vc, p, b - 0.06f, top, h, z, t, 0f, 1f, 0f, 0.97f, 0xFF000000 | w.kleur1(), licht, 0.004f, DOEK);
            });
            // Het wapen zelf: smaller, een stuk onder de bovenrand en net voor het doek.
            c.submitCustomGeometry(pose, RenderTypes.entityCutout(w.wapen()), (p, vc) ->
                    doek(vc, p, 0.38f, top, h, z, t, 0f, 1f, 0.20f, 0.20f + 0.76f / h, 0xFFFFFFFF, licht, 0.009f, new float[]{0, 0, 1, 1}));
        }
        // Must match the pushPose above, or the block-entity pose stack is left unbalanced.
        pose.popPose();
    }

    /**
     * De golf langs het doek: bij de stok stil, naar de punt toe steeds vrijer,
     * uit twee sinussen met verschillende snelheid.
     */
    private static float zwaai(float f, float t) {
        // Zero at the pole (f = 0). At f = 1 the swing is at most 0.05 + 0.02 = 0.07. t grows by
        // one per tick, so the two periods are about 126 and 57 ticks.
        return f * f * 0.05f * Mth.sin(t * 0.05f) + f * 0.02f * Mth.sin(t * 0.11f + f * 4f);
    }

    /**
     * Het doek aan beide kanten, in {@link #STROKEN} stroken die met de wind meegolven.
     */
    private static void doek(VertexConsumer vc, PoseStack.Pose p, float b, float top, float h, float z, float t,
                             float u0, float u1, float f0, float f1, int kleur, int licht, float voor, float[] uv) {
        // kant -1 and +1 draw the back and the front. Each side is pushed 0.002 + voor outward
        // along its own normal.
        for (int kant = -1; kant <= 1; kant += 2) {
            for (int i = 0; i < STROKEN; i++) {
                // f runs from f0 to f1 in STROKEN equal steps, and the texture v runs along with
                // it. The height is top - h * f.
                float a = f0 + (f1 - f0) * i / STROKEN;
                float e = f0 + (f1 - f0) * (i + 1) / STROKEN;
                float va = uv[1] + (uv[3] - uv[1]) * i / STROKEN;
                float ve = uv[1] + (uv[3] - uv[1]) * (i + 1) / STROKEN;
                float za = z + zwaai(a, t) + kant * (voor + 0.002f);
                float ze = z + zwaai(e, t) + kant * (voor + 0.002f);
                // Mirroring x per side reverses the winding, so each face turns toward its normal,
                // which is z = kant.
                float l = -b * kant;
                v(vc, p, l, top - h * a, za, uv[0], va, 0, 0, kant, kleur, licht);
                v(vc, p, l, top - h * e, ze, uv[0], ve, 0, 0, kant, kleur, licht);
                v(vc, p, -l, top - h * e, ze, uv[2], ve, 0, 0, kant, kleur, licht);
                v(vc, p, -l, top - h * a, za, uv[2], va, 0, 0, kant, kleur, licht);
            }
        }
    }

    /** Een blok: zes vlakken met ieder zijn eigen normaal. */
    static void balk(VertexConsumer vc, PoseStack.Pose p,
                     float x0, float y0, float z0, float x1, float y1, float z1,
                     float[] uv, int licht) {
        // The same uv region on every face. The order is +z, -z, +x, -x, top, bottom.
        vlak(vc, p, new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}}, uv, 0, 0, 1, licht);
        vlak(vc, p, new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}}, uv, 0, 0, -1, licht);
        vlak(vc, p, new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}}, uv, 1, 0, 0, licht);
        vlak(vc, p, new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}}, uv, -1, 0, 0, licht);
        vlak(vc, p, new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}, uv, 0, 1, 0, licht);
        vlak(vc, p, new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}}, uv, 0, -1, 0, licht);
    }

    /** Een vlak, in deze volgorde: linksboven, linksonder, rechtsonder, rechtsboven. */
    private static void vlak(VertexConsumer vc, PoseStack.Pose p, float[][] h, float[] uv, int nx, int ny, int nz, int licht) {
        // Matches the corner order of h: left edge u0, right edge u2, top v1, bottom v3.
        float[] us = {uv[0], uv[0], uv[2], uv[2]};
        float[] vs = {uv[1], uv[3], uv[3], uv[1]};
        for (int i = 0; i < 4; i++)
            v(vc, p, h[i][0], h[i][1], h[i][2], us[i], vs[i], nx, ny, nz, 0xFFFFFFFF, licht);
    }

    static void v(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                  float u, float v, int nx, int ny, int nz, int kleur, int licht) {
        vc.addVertex(p, x, y, z).setColor(kleur).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(licht)
                .setNormal(p, (float) nx, (float) ny, (float) nz);
    }
}

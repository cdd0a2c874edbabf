/*
 * Draws the Zone 2 sky after the vanilla sky pass. teken reads the player's position and the time
 * of day, works out a zone weight and a night factor, and sends a series of textured meshes
 * through SkyDraw.drawNow, each faded by those two values. The mesh builders kwad, band, kap and
 * gordijn each start a fresh Tesselator buffer in POSITION_TEX format and return the built
 * MeshData. kwad, band and gordijn place their corners with dir, so those layers sit 90 to 95
 * units from the view origin, while kap is a flat plane overhead. Draw order follows the calls:
 * veil, horizon band, tree, moon, spires, clouds, aurora.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wereld.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Eigen kristallen-hemel van Zone 2: ijsvlies, horizonband, kristalboom, maan, spitsen, parelwolken en aurora. */
final class Z2Lucht {

    /**
     * Six textures resolve through tex to the vadsrijk/wereld folder, while BOOM spells out its
     * full path, a file outside the z2_ naming.
     */
    private static final Identifier BAND = tex("z2_band");
    private static final Identifier PAREL0 = tex("z2_parelwolk_0");
    private static final Identifier PAREL1 = tex("z2_parelwolk_1");
    private static final Identifier POOL = tex("z2_poollicht");
    private static final Identifier MAAN = tex("z2_maan");
    private static final Identifier SPITSEN = tex("z2_spitsen");
    private static final Identifier BOOM = Guhs.id("textures/vadsrijk/wereld/lucht_verte_2.png");

    // azimut, hoogte, halve breedte, halve hoogte, textuur (0/1), driftfactor
    private static final float[][] WOLKEN = {
            {20, 14, 30, 9, 0, 1.0f}, {95, 20, 26, 8, 1, -0.7f}, {160, 11, 34, 10, 0, 0.5f},
            {230, 18, 28, 8, 1, -1.1f}, {290, 24, 22, 7, 0, 0.8f}, {335, 9, 32, 9, 1, -0.5f}};

    private Z2Lucht() {}

    /**
     * Builds a mod-namespaced identifier for a PNG in textures/vadsrijk/wereld; for example,
     * "z2_maan" gives textures/vadsrijk/wereld/z2_maan.png.
     */
    private static Identifier tex(String n) {
        return Guhs.id("textures/vadsrijk/wereld/" + n + ".png");
    }

    /**
     * Zone weight at a horizontal position, taken from VadsrijkZones.nabij with 120.0 as its
     * distance argument. Callers skip all work at or below 0.01 and otherwise multiply every alpha
     * and the fog blend by it.
     */
    static float sterkte(double x, double z) {
        return VadsrijkZones.nabij(VadsrijkZones.Zone.Z2, x, z, 120.0);
    }

    /** Nachtfactor: 0 overdag, 1 vol nacht, met lineaire schemering tussen de standen. */
    static float nachtFactor(long tijd) {
        if (tijd >= 13500 && tijd <= 22500) return 1f; // volle nacht
        // At tijd 12750 this gives 750 / 1500 = 0.5.
        if (tijd > 12000 && tijd < 13500) return (tijd - 12000) / 1500f; // schemer naar nacht
        // At tijd 23250 this gives 1 - 750 / 1500 = 0.5. This branch also takes every value above
        // 22500.
        if (tijd > 22500) return 1f - (tijd - 22500) / 1500f; // ochtendschemer
        return 0f; // hele dag
    }

    /**
     * Returns before building any mesh when there is no level or player, or when the zone weight
     * is at most 0.01, so outside Zone 2 nothing is drawn.
     */
    static void teken(RenderLevelStageEvent.AfterSky e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float s = sterkte(mc.player.getX(), mc.player.getZ());
        if (s <= 0.01f) return;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick to game time lets t advance smoothly between ticks, so cloud
        // drift and aurora waves do not jump once per tick.
        float t = mc.level.getGameTime() + pt;
        float nacht = nachtFactor(GuhTime.timeOfDay(mc.level));
        // nacht and dag always add up to 1, so each layer crossfades between its day and night
        // look with a single factor.
        float dag = 1f - nacht;

        Matrix4fc mv = e.getModelViewMatrix();

        // Het doorschijnende ijsvlies boven de lucht, alleen overdag.
        if (dag > 0.01f) {
            // The veil's alpha is 0.32 * dag * s: at noon in the zone core (dag 1, s 1) it is
            // 0.32, and at full night it is zero and the branch is skipped.
            SkyDraw.drawNow("Z2 ice veil", SkyDraw.CELESTIAL_TRANSLUCENT, kap(), SkyDraw.texture(BAND),
                    new Vector4f(0.88f, 0.94f, 1.0f, 0.32f * dag * s), mv);
        }

        // Horizonband rondom, van dag- naar nachtkleur.
        Vector4f bandKleur = new Vector4f(Mth.lerp(nacht, 0.92f, 0.16f), Mth.lerp(nacht, 0.96f, 0.20f),
                Mth.lerp(nacht, 1.0f, 0.34f), (0.62f * dag + 0.40f * nacht) * s);
        // The band's alpha mixes 0.62 by day with 0.40 by night; at nacht 0.5 it is (0.31 + 0.20)
        // * s = 0.51 * s. Its span from -6 to 34 degrees dips slightly below the horizon.
        SkyDraw.drawNow("Z2 horizon band", SkyDraw.CELESTIAL_TRANSLUCENT, band(-6.0f, 34.0f),
                SkyDraw.texture(BAND), bandKleur, mv);

        // De kolossale kristalboom in het zuidoosten.
        SkyDraw.drawNow("Z2 giant tree", SkyDraw.CELESTIAL_TRANSLUCENT, kwad(124, 9, 30, 22, 1.0f),
                SkyDraw.texture(BOOM), new Vector4f(0.78f, 0.86f, 0.95f, (0.42f + 0.18f * dag) * s), mv);

        // The 0.02 threshold skips the moon while its alpha would be below 0.019 * s.
        if (nacht > 0.02f) {
            // Grote maan, alleen 's nachts.
            SkyDraw.drawNow("Z2 big moon", SkyDraw.CELESTIAL_TRANSLUCENT, kwad(16, 11, 12, 12, 1.0f),
                    SkyDraw.texture(MAAN), new Vector4f(1.0f, 1.0f, 1.0f, 0.95f * nacht * s), mv);
        }

        // Verre kristalspitsen.
        SkyDraw.drawNow("Z2 crystal spires", SkyDraw.CELESTIAL_TRANSLUCENT, kwad(14, 8, 40, 17, 1.0f),
                SkyDraw.texture(SPITSEN),
                new Vector4f(Mth.lerp(nacht, 0.86f, 0.42f), Mth.lerp(nacht, 0.90f, 0.46f), Mth.lerp(nacht, 0.98f, 0.62f),
                        (0.55f + 0.35f * nacht) * s),
                mv);

        // Traag drijvende parelwolken, 's nachts zwakker.
        for (float[] w : WOLKEN) {
            // Each cloud drifts 0.0015 * factor degrees per game tick from its base azimuth, and
            // negative factors drift the other way. With factor 1.0, 24000 ticks move a cloud 36
            // degrees. The azimuth is never wrapped, and dir only uses its sine and cosine.
            float az = w[0] + t * 0.0015f * w[5];
            // w[4] picks the texture: 0 gives PAREL0 and any other value gives PAREL1.
            SkyDraw.drawNow("Z2 pearl cloud", SkyDraw.CELESTIAL_TRANSLUCENT, kwad(az, w[1], w[2], w[3], 1.0f),
                    SkyDraw.texture(w[4] == 0 ? PAREL0 : PAREL1),
                    new Vector4f(1f, 1f, 1f, (0.75f * dag + 0.22f * nacht) * s), mv);
        }

        // Noorderlicht: drie golvende gordijnen, alleen 's nachts.
        if (nacht > 0.02f) {
            // Farther curtains are fainter: the alpha factors are 0.75, 0.57 and 0.39 for k = 0, 1
            // and 2, each further scaled by nacht * s.
            for (int k = 0; k < 3; k++) {
                SkyDraw.drawNow("Z2 aurora", RenderPipelines.CELESTIAL, gordijn(t, k), SkyDraw.texture(POOL),
                        new Vector4f(1f, 1f, 1f, nacht * s * (0.75f - k * 0.18f)), mv);
            }
        }
    }

    /**
     * Converts an azimuth and elevation in degrees into a point at distance d. Azimuth 0 points to
     * -Z, azimuth 90 to +X, and elevation lifts the Y component; dir(90, 0, 90) is (90, 0, 0). The
     * tree's azimuth of 124 therefore falls between +X and +Z.
     */
    private static Vector3f dir(float az, float h, float d) {
        double a = Math.toRadians(az), hh = Math.toRadians(h);
        return new Vector3f((float) (Math.sin(a) * Math.cos(hh)), (float) Math.sin(hh),
                (float) (-Math.cos(a) * Math.cos(hh))).mul(d);
    }

    /**
     * Returns a 2*hw by 2*hh quad centred 90 units out at (az, h). vMax sets the V coordinate of
     * the bottom edge, and every caller here passes 1.0 to map the whole texture.
     */
    private static MeshData kwad(float az, float h, float hw, float hh, float vMax) {
        Vector3f mid = dir(az, h, 90f);
        // rechts is mid crossed with the up axis, which makes it horizontal, scaled to the
        // half-width; op is perpendicular to both and scaled to the half-height. Facing -Z this
        // makes rechts point to +X and op to +Y. h must stay below 90, because straight up the
        // cross product with the up axis is zero and cannot be normalized.
        Vector3f rechts = new Vector3f(mid).cross(0f, 1f, 0f).normalize(hw);
        Vector3f op = new Vector3f(rechts).cross(mid).normalize(hh);
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Vector3f[] p = {new Vector3f(mid).sub(rechts).sub(op), new Vector3f(mid).add(rechts).sub(op),
                new Vector3f(mid).add(rechts).add(op), new Vector3f(mid).sub(rechts).add(op)};
        // The UV rows match the order of p: the bottom corners take V = vMax and the top corners
        // take V = 0, so the texture appears upright.
        float[][] uv = {{0, vMax}, {1, vMax}, {1, 0}, {0, 0}};
        // Voor- en achterzijde, zodat culling het vlak niet wegneemt.
        for (int[] o : new int[][] {{0, 1, 2, 3}, {3, 2, 1, 0}}) {
            for (int i : o) b.addVertex(p[i].x, p[i].y, p[i].z).setUv(uv[i][0], uv[i][1]);
        }
        return b.buildOrThrow();
    }

    /** Een doorlopende hemelband rondom tussen twee hoogtes. */
    private static MeshData band(float h0, float h1) {
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // 48 segments of 7.5 degrees each close the ring at 360. Every segment maps the full
        // texture width, so the texture repeats 48 times around the sky.
        int n = 48;
        for (int i = 0; i < n; i++) {
            float a0 = 360f * i / n, a1 = 360f * (i + 1) / n;
            Vector3f p0 = dir(a0, h0, 95f), p1 = dir(a1, h0, 95f);
            Vector3f p2 = dir(a1, h1, 95f), p3 = dir(a0, h1, 95f);
            b.addVertex(p0.x, p0.y, p0.z).setUv(0, 1); b.addVertex(p1.x, p1.y, p1.z).setUv(1, 1);
            b.addVertex(p2.x, p2.y, p2.z).setUv(1, 0); b.addVertex(p3.x, p3.y, p3.z).setUv(0, 0);
            // The segment is emitted a second time with reversed winding, like the two passes in
            // kwad, so it stays visible from both sides.
            b.addVertex(p3.x, p3.y, p3.z).setUv(0, 0); b.addVertex(p2.x, p2.y, p2.z).setUv(1, 0);
            b.addVertex(p1.x, p1.y, p1.z).setUv(1, 1); b.addVertex(p0.x, p0.y, p0.z).setUv(0, 1);
        }
        return b.buildOrThrow();
    }

    /** Het ijsvlies: een horizontaal vlak hoog boven de speler. */
    private static MeshData kap() {
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // A 320 by 320 square at height 100. It is flat rather than placed with dir, and covers
        // the sky overhead.
        float s = 160, y = 100;
        float[][] p = {{-s, -s}, {s, -s}, {s, s}, {-s, s}};
        // Alle hoeken nemen hetzelfde UV-punt onderin de bandtextuur, dus één egale kleur.
        for (int[] o : new int[][] {{0, 1, 2, 3}, {3, 2, 1, 0}}) { // beide zijden
            for (int i : o) b.addVertex(p[i][0], y, p[i][1]).setUv(0.5f, 0.980f);
        }
        return b.buildOrThrow();
    }

    /** Noorderlichtgordijn: golvend lint langs de hemel. */
    private static MeshData gordijn(float t, int k) {
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        int n = 40;
        // Curtain k starts 12k degrees later and is 20k degrees shorter: k = 0 runs from 285 to
        // 435, past north to 75, and k = 2 runs from 309 to 409.
        float start = 285 + k * 12, span = 150 - k * 20;
        for (int i = 0; i < n; i++) {
            float f0 = i / (float) n, f1 = (i + 1) / (float) n;
            float a0 = start + span * f0, a1 = start + span * f1;
            // The lower edge sits at 22 + 7k degrees and waves up to 5 degrees either way. The
            // phase shifts with azimuth along the curtain, with t over time, and with k, so the
            // three curtains move out of step.
            float g0 = 22 + k * 7 + 5 * Mth.sin(a0 * 0.09f + t * 0.012f + k);
            float g1 = 22 + k * 7 + 5 * Mth.sin(a1 * 0.09f + t * 0.012f + k);
            // The curtain heights are 26, 22 and 18 degrees for k = 0, 1 and 2. Because the height
            // is added to the waved base, the top edge follows the same wave.
            float hoogte = 26 - k * 4;
            // u runs from 0 to 1 across the whole curtain, so the texture is stretched once along
            // it rather than repeated per segment as in band.
            float u0 = f0, u1 = f1;
            Vector3f p0 = dir(a0, g0, 92), p1 = dir(a1, g1, 92);
            Vector3f p2 = dir(a1, g1 + hoogte, 92), p3 = dir(a0, g0 + hoogte, 92);
            b.addVertex(p0.x, p0.y, p0.z).setUv(u0, 1); b.addVertex(p1.x, p1.y, p1.z).setUv(u1, 1);
            b.addVertex(p2.x, p2.y, p2.z).setUv(u1, 0); b.addVertex(p3.x, p3.y, p3.z).setUv(u0, 0);
            b.addVertex(p3.x, p3.y, p3.z).setUv(u0, 0); b.addVertex(p2.x, p2.y, p2.z).setUv(u1, 0);
            b.addVertex(p1.x, p1.y, p1.z).setUv(u1, 1); b.addVertex(p0.x, p0.y, p0.z).setUv(u0, 1);
        }
        return b.buildOrThrow();
    }
}

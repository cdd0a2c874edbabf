/*
 * Draws the Zone 3 sky decorations after the vanilla sky: a textured ring band around the horizon,
 * a narrower band over the east, and flat panels at set compass directions, one of which gets a
 * second lit overlay at night. teken reads the player's position and the time, turns them into a
 * zone strength and a 0..1 night factor, and scales every colour and alpha by them. The helpers
 * kwad and band build fresh position-and-UV quad meshes that SkyDraw draws at once. sterkte and
 * nachtFactor are also used by the fog handler, so changing them shifts the fog as well.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.client.Schimmen;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Zone 3 aan de hemel: een gouden band rond de horizon, een grijze rand
 * in het oosten, de vulkaan in de verte en Hoogvads, die 's nachts een
 * verlichte variant krijgt. Alles vervaagt met de zonesterkte.
 */
final class Z3Lucht {

    private static final Identifier BAND =
            Guhs.id("textures/vadsrijk/wereld/z2_band.png");
    private static final Identifier HOOGVADS =
            tex("z3_hoogvads");
    private static final Identifier HOOGVADS_NACHT =
            tex("z3_hoogvads_nacht");
    private static final Identifier EINDER =
            tex("z3_einder");
    private static final Identifier VULKAAN =
            tex("lucht_verte_3");

    private Z3Lucht() {}

    private static Identifier tex(String n) {
        return Guhs.id("textures/vadsrijk/wereld/" + n + ".png");
    }

    /** 0..1 — nabij Zone 4 vervaagt de lucht. */
    static float sterkte(double x, double z) {
        // Multiplies the Z3 proximity from nabij (radius 120) by one minus the Z4 proximity
        // (radius 40), so the sky fades as the Z4 term grows, and stays 0 wherever the Z3 term is
        // 0.
        return VadsrijkZones.nabij(VadsrijkZones.Zone.Z3, x, z, 120)
                * (1f - VadsrijkZones.nabij(VadsrijkZones.Zone.Z4, x, z, 40));
    }

    /** 0 = dag, 1 = diepe nacht, met overgangen rond de schemering. */
    static float nachtFactor(long tijd) {
        // Full night runs from 13500 to 22500, with linear ramps on either side: 12750 gives
        // 750/1500 = 0.5 at dusk and 23250 gives 1 - 750/1500 = 0.5 at dawn; anything up to 12000
        // is day.
        if (tijd >= 13500 && tijd <= 22500) return 1f;
        if (tijd > 12000 && tijd < 13500) return (tijd - 12000) / 1500f;
        if (tijd > 22500) return 1f - (tijd - 22500) / 1500f;
        return 0f;
    }

    static void teken(RenderLevelStageEvent.AfterSky e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float s = sterkte(mc.player.getX(), mc.player.getZ());
        if (s <= 0.01f) return;
        // The partial tick makes t continuous between game ticks, so the bob below moves smoothly.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float t = mc.level.getGameTime() + pt;
        float nacht = nachtFactor(GuhTime.timeOfDay(mc.level));
        float dag = 1f - nacht;

        Matrix4fc mv = e.getModelViewMatrix();

        // 1. Honingband rond de horizon
        Vector4f band = new Vector4f(
                Mth.lerp(nacht, 1.00f, 0.42f),
                Mth.lerp(nacht, 0.80f, 0.24f),
                Mth.lerp(nacht, 0.45f, 0.50f),
                (0.55f * dag + 0.35f * nacht) * s);
        // Colour goes from warm gold by day to violet by night, and alpha blends 0.55 by day with
        // 0.35 by night, so nacht 0.5 and s 1 give 0.45; the band spans elevations -6 to 30
        // degrees over the full ring.
        SkyDraw.drawNow("Z3 honey band", SkyDraw.CELESTIAL_TRANSLUCENT,
                band(-6f, 30f, 0f, 360f), SkyDraw.texture(BAND), band, mv);

        // 2. Grijze rand rond de horizon, aan de oostkant
        SkyDraw.drawNow("Z3 grey horizon", SkyDraw.CELESTIAL_TRANSLUCENT,
                band(-1f, 3.5f, 45f, 135f), SkyDraw.texture(EINDER),
                new Vector4f(0.62f, 0.62f, 0.68f, 0.70f * s), mv);

        // 3. De vulkaan in de verte
        SkyDraw.drawNow("Z3 volcano", SkyDraw.CELESTIAL_TRANSLUCENT,
                kwad(118f, 4.5f, 22f, 11f), SkyDraw.texture(VULKAAN),
                new Vector4f(0.75f, 0.68f, 0.78f, (0.50f + 0.20f * dag) * s), mv);

        // 4. Hoogvads — overgeslagen als Schimmen hem vervangt
        if (Schimmen.vervangt("hoogvads")) return;
        // The bob is ±0.6 degrees of elevation, and one full cycle is 2π/0.004, about 1571 ticks.
        float bob = Mth.sin(t * 0.004f) * 0.6f;
        SkyDraw.drawNow("Z3 Hoogvads", SkyDraw.CELESTIAL_TRANSLUCENT,
                kwad(93f, 9.5f + bob, 20f, 13f), SkyDraw.texture(HOOGVADS),
                new Vector4f(Mth.lerp(nacht, 1.00f, 0.50f),
                        Mth.lerp(nacht, 0.95f, 0.46f),
                        Mth.lerp(nacht, 0.98f, 0.62f),
                        (0.60f + 0.20f * dag) * s), mv);
        // The lit overlay reuses the same panel and bob so it lines up with the day texture; its
        // alpha is nacht * s.
        if (nacht > 0.02f) {
            // 's Nachts: dezelfde kwad met de verlichte texture.
            SkyDraw.drawNow("Z3 Hoogvads lights", SkyDraw.CELESTIAL_TRANSLUCENT,
                    kwad(93f, 9.5f + bob, 20f, 13f),
                    SkyDraw.texture(HOOGVADS_NACHT),
                    new Vector4f(1f, 1f, 1f, nacht * s), mv);
        }
    }

    // ---------- Geometrie-helpers (model-ruimte, richting * afstand) ----------

    private static Vector3f dir(float az, float h, float d) {
        // Azimuth 0 points to -Z and 90 to +X, so angles grow clockwise seen from above; elevation
        // 90 points straight up, and the unit direction is scaled to length d.
        double a = Math.toRadians(az), hh = Math.toRadians(h);
        return new Vector3f(
                (float) (Math.sin(a) * Math.cos(hh)),
                (float) Math.sin(hh),
                (float) (-Math.cos(a) * Math.cos(hh))).mul(d);
    }

    /** Dubbelzijdig rechthoekig paneel op azimut `az`, hoogte `h`, afstand 90. */
    private static MeshData kwad(float az, float h, float hw, float hh) {
        Vector3f mid = dir(az, h, 90f);
        // rechts is mid × up scaled to hw, and op is perpendicular to both and scaled to hh, so
        // the panel is 2*hw by 2*hh and faces the origin. Elevation must stay off ±90, where mid
        // is parallel to up and the cross product is zero.
        Vector3f rechts = new Vector3f(mid).cross(0, 1, 0).normalize(hw);
        Vector3f op = new Vector3f(rechts).cross(mid).normalize(hh);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The corners are bottom-left, bottom-right, top-right and top-left; uv matches them by
        // index, with v 0 at the top so the texture stands upright.
        Vector3f[] p = {
                new Vector3f(mid).sub(rechts).sub(op),
                new Vector3f(mid).add(rechts).sub(op),
                new Vector3f(mid).add(rechts).add(op),
                new Vector3f(mid).sub(rechts).add(op)
        };
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        // Every corner is emitted twice, in forward and then reversed winding, which gives a front
        // and a back quad.
        for (int[] o : new int[][]{{0, 1, 2, 3}, {3, 2, 1, 0}}) {
            for (int i : o) {
                b.addVertex(p[i].x, p[i].y, p[i].z).setUv(uv[i][0], uv[i][1]);
            }
        }
        return b.buildOrThrow();
    }

    /** Band tussen hoogte h0–h1 over een azimut-reeks. */
    private static MeshData band(float h0, float h1, float az0, float az1) {
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // There are 7.5 degrees per segment for the full ring and 1.875 for the 45..135 edge. u
        // runs 0..1 across the whole range, so the texture stretches once, while v is 1 at h0 and
        // 0 at h1.
        int n = 48;
        for (int i = 0; i < n; i++) {
            float a0 = az0 + (az1 - az0) * i / n;
            float a1 = az0 + (az1 - az0) * (i + 1) / n;
            float u0 = (float) i / n, u1 = (float) (i + 1) / n;
            // At radius 95 the bands lie behind the panels at 90.
            Vector3f p0 = dir(a0, h0, 95f), p1 = dir(a1, h0, 95f);
            Vector3f p2 = dir(a1, h1, 95f), p3 = dir(a0, h1, 95f);
            b.addVertex(p0.x, p0.y, p0.z).setUv(u0, 1f);
            b.addVertex(p1.x, p1.y, p1.z).setUv(u1, 1f);
            b.addVertex(p2.x, p2.y, p2.z).setUv(u1, 0f);
            b.addVertex(p3.x, p3.y, p3.z).setUv(u0, 0f);
            // Tegenkant, zodat de band van beide zijden zichtbaar is.
            b.addVertex(p3.x, p3.y, p3.z).setUv(u0, 0f);
            b.addVertex(p2.x, p2.y, p2.z).setUv(u1, 0f);
            b.addVertex(p1.x, p1.y, p1.z).setUv(u1, 1f);
            b.addVertex(p0.x, p0.y, p0.z).setUv(u0, 1f);
        }
        return b.buildOrThrow();
    }

}

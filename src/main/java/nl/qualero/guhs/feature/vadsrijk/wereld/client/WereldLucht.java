/*
 * Draws an extra sky layer for Vadsrijk after the vanilla sky pass: a glow ring around the sun, a
 * second moon, a star field with five copies of a constellation, textured landmarks at the
 * horizon, an occasional dragon fly-over and two effects tied to specific scenes. teken runs the
 * whole pass each frame. It derives a day/night weight from the time of day and a sky rotation
 * from the celestial angle, then hands each mesh to SkyDraw with a matrix. The builders turn an
 * azimuth and elevation into a point via dir and emit quads, most of them in both winding orders
 * so they show from either side. The stars are the only cached state: bouwSterren fills the static
 * sterren buffer and sterIndices once, on the first night frame, and later frames reuse them.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;
import nl.qualero.guhs.feature.vadsrijk.kern.client.SceneSpeler;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.client.Schimmen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * De eigen hemel van Vadsrijk: zonnegloed, een tweede maan, sterren met het
 * Guh-sterrenbeeld, verre landmarks aan de horizon, een overvliegende draak
 * en de hemeleffecten van de scènes.
 */
final class WereldLucht {

    /**
     * Texture used both for the second moon and, during the staring shot, for the staring moon.
     */
    private static final Identifier MAAN =
            Guhs.id("textures/vadsrijk/wereld/lucht_maan.png");
    private static final Identifier DRAAK =
            Guhs.id("textures/vadsrijk/wereld/lucht_draak.png");

    /** De vier verre landmarks aan de horizon. */
    private static final Identifier[] VERTE = {
            Guhs.id("textures/vadsrijk/wereld/lucht_verte_0.png"),
            Guhs.id("textures/vadsrijk/wereld/lucht_verte_1.png"),
            Guhs.id("textures/vadsrijk/wereld/lucht_verte_2.png"),
            Guhs.id("textures/vadsrijk/wereld/lucht_verte_3.png"),
    };

    /** Per landmark: azimut, halve breedte, hoogte. */
    private static final float[][] VERTE_PLEK = {
            { 33f, 26f, 26f },
            { 86f, 20f, 20f },
            { 68f, 24f, 24f },
            {148f, 28f, 20f },
    };

    /** Elke DRAAK_ELKE tikken een kans op een vlucht van VLUCHT tikken. */
    private static final int DRAAK_ELKE = 3000;
    /**
     * A flight fills the first 560 of the 3000 game ticks in a slot, and only in slots that win
     * their roll.
     */
    private static final int VLUCHT = 560;

    /**
     * Scene id during which the staring moon replaces the second moon.
     */
    private static final String OOG_SCENE = "npc:cliffhanger";
    private static final String VINGER_SCENE = "npc:z2_flashback";
    /**
     * These tick values are compared with the scene clock st, not game time: the staring moon
     * shows from scene tick 262 on and blinks from 292 for 6 ticks.
     */
    private static final int OOG_VAN = 262;
    private static final int OOG_KNIPPER = 292;
    private static final int KNIPPER_DUUR = 6;
    /**
     * Mist shows from scene tick 228 for 20 ticks, so up to but excluding 248.
     */
    private static final int VINGERS_VAN = 228;
    private static final int VINGERS_DUUR = 20;

    /**
     * Not instantiable; every member is static.
     */
    private WereldLucht() {}

    /**
     * Entry point for the after-sky render stage; does nothing without a client level.
     */
    static void teken(RenderLevelStageEvent.AfterSky e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so the breathing stars, dragon position and wing frame move
        // smoothly between ticks.
        float t = mc.level.getGameTime() + pt;
        float hoek = GuhTime.celestialAngle(mc.level) * Mth.TWO_PI;
        long tijd = GuhTime.timeOfDay(mc.level);
        // 0 by day, 1 at full night, ramping in between; dag below is its complement.
        float nacht = nachtFactor(tijd);

        Matrix4fc mv = e.getModelViewMatrix();

        PoseStack pose = new PoseStack();
        // This quarter turn about Y only affects the pose-based draws (glow, second moon, stars);
        // landmarks, dragon and scene effects use mv alone, so they stay fixed to world directions
        // and don't turn with the sky.
        pose.mulPose(Axis.YP.rotationDegrees(-90f));

        // Zonnegloed, draait mee met de hemel.
        pose.pushPose();
        pose.mulPose(Axis.XP.rotation(hoek));
        float dag = 1f - nacht;
        // Skips the glow once it would be almost invisible; at dag 0.5 its alpha is 0.275.
        if (dag > 0.02f) {
            SkyDraw.drawNow("Vadsrijk sun glow", SkyDraw.COLOURED_STARS,
                    gloed(9f, 46f, ARGB.colorFromFloat(0.55f * dag, 1f, 0.78f, 0.62f)),
                    null, SkyDraw.white(1f), m(mv, pose));
        }
        pose.popPose();

        // Moon alpha runs from 0.3 by day to 1.0 at full night.
        float maanA = 0.3f + 0.7f * nacht;

        // Tijdens het staar-shot van de cliffhanger-scène vervangt de starende maan de tweede maan.
        RijkScene sc = SceneSpeler.huidig();
        // Scene tick plus the partial tick, so the scene fades are smooth too.
        float st = SceneSpeler.tijd() + pt;
        // Stays true from scene tick OOG_VAN until that scene ends.
        boolean oogShot = sc != null && OOG_SCENE.equals(sc.id()) && st >= OOG_VAN;

        // De tweede maan, tegenover de zon en iets gekanteld.
        pose.pushPose();
        // Half a turn puts the moon opposite the sun glow, 0.42 rad shifts it along the sky path,
        // and the 14 degree Z tilt then takes it off that path.
        pose.mulPose(Axis.XP.rotation(hoek + (float) Math.PI + 0.42f));
        pose.mulPose(Axis.ZP.rotationDegrees(14f));
        if (!oogShot) SkyDraw.drawNow("Vadsrijk second moon", SkyDraw.CELESTIAL_TRANSLUCENT, vlak(11f), SkyDraw.texture(MAAN),
                SkyDraw.white(maanA), m(mv, pose));
        pose.popPose();

        // Sterren, alleen 's nachts; de buffer wordt eenmalig gebouwd.
        if (nacht > 0.02f) {
            // Built lazily on the first night frame; sterren then stays set, so this runs once.
            if (sterren == null) bouwSterren();
            // Zacht ademende helderheid.
            float adem = nacht * (0.85f + 0.15f * Mth.sin(t * 0.03f));
            pose.pushPose();
            pose.mulPose(Axis.XP.rotation(hoek));
            // Draws the prebuilt GPU buffer with its stored index count instead of a fresh mesh;
            // the vector carries adem in RGB and nacht as alpha.
            SkyDraw.draw("Vadsrijk guh stars", SkyDraw.COLOURED_STARS, sterren, VertexFormat.Mode.QUADS, sterIndices, null,
                    new Vector4f(adem, adem, adem, nacht), m(mv, pose));
            pose.popPose();
        }

        // In zone 2 en zone 3 geen landmarks aan de horizon.
        boolean zone2 = mc.player != null && (Z2WereldRegistry.inZone2(mc.player.getX(), mc.player.getZ())
                || Z3WereldPlekken.inZone3(mc.player.getX(), mc.player.getZ()));
        // De eerste drie vallen weg zodra Schimmen de verte vervangt.
        for (int i = 0; i < VERTE.length && !zone2; i++) {
            // Only indices 0 to 2 are dropped; landmark 3 stays even when Schimmen replaces the
            // distance.
            if (i < 3 && Schimmen.vervangt("verte")) continue;
            float[] v = VERTE_PLEK[i];
            // Altijd zichtbaar, overdag wat sterker.
            float a = 0.42f + 0.25f * dag;
            SkyDraw.drawNow("Vadsrijk landmark " + i, SkyDraw.CELESTIAL_TRANSLUCENT,
                    horizon(v[0], v[1], v[2]), SkyDraw.texture(VERTE[i]),
                    new Vector4f(1f, 0.92f, 0.96f, a), mv);
        }

        // Draak: per slot een vaste worp, in twee van de drie slots vliegt er een over.
        long slot = (long) Math.floor(t / DRAAK_ELKE);
        // Ticks into the current slot; for example t = 6100 gives slot 2 and in = 100.
        float in = t - slot * DRAAK_ELKE;
        // The roll is seeded by the slot alone, so every frame in a slot sees the same outcome.
        if (in < VLUCHT && RandomSource.create(slot * 7919L).nextInt(3) != 0) {
            float f = in / VLUCHT;
            // Sweeps 140 degrees of azimuth over the flight, starting 37 degrees further per slot
            // modulo 4. For t = 6100: f ≈ 0.179, az ≈ 200 + 25 + 74 = 299.
            float az = 200f + 140f * f + (slot % 4) * 37f;
            // Climbs from 22 to 29 degrees at mid-flight and back; alpha follows the same sine, 0
            // at both ends and 0.85 in the middle.
            float hoog = 22f + 7f * Mth.sin(f * (float) Math.PI);
            float a = Mth.sin(f * (float) Math.PI) * 0.85f;
            // Wing frame alternates every 6 ticks.
            int frame = (int) (t / 6f) % 2;
            SkyDraw.drawNow("Vadsrijk dragon", SkyDraw.CELESTIAL_TRANSLUCENT, draak(az, hoog, 7f, frame),
                    SkyDraw.texture(DRAAK), new Vector4f(0.55f, 0.5f, 0.6f, a), mv);
        }

        if (oogShot) {
            // De starende maan staat in de kijkrichting van het laatste scènepunt en faadt in.
            float[] r = richting(sc);
            // Fades in over 10 scene ticks, reaching full alpha at tick 272.
            float a = Mth.clamp((st - OOG_VAN) / 10f, 0f, 1f);
            // Eén knipper; het bord wordt nooit helemaal plat.
            float k = (st >= OOG_KNIPPER && st < OOG_KNIPPER + KNIPPER_DUUR)
                    ? Math.abs(Mth.cos((float) Math.PI * (st - OOG_KNIPPER) / KNIPPER_DUUR)) : 1f;
            // The blink scales only the height: at st = 295, k = |cos(pi/2)| = 0, and the 0.04
            // floor leaves a half-height of 0.36.
            SkyDraw.drawNow("Vadsrijk staring moon", SkyDraw.CELESTIAL_TRANSLUCENT, bord(r[0], r[1], 9f, 9f * Math.max(k, 0.04f)),
                    SkyDraw.texture(MAAN), SkyDraw.white(a), mv);
        } else if (sc != null && VINGER_SCENE.equals(sc.id()) && st >= VINGERS_VAN && st < VINGERS_VAN + VINGERS_DUUR) {
            // Mist aan de horizon in de kijkrichting van de scène, op en af in VINGERS_DUUR tikken.
            float a = Mth.sin((float) Math.PI * (st - VINGERS_VAN) / VINGERS_DUUR) * 0.8f;
            // Alpha rises as a sine to 0.8 at scene tick 238 and back to 0 at 248; only the
            // azimuth of the scene direction is used, since vingers fixes the elevation.
            SkyDraw.drawNow("Vadsrijk far mist", SkyDraw.COLOURED_STARS, vingers(richting(sc)[0], ARGB.colorFromFloat(a, 0.43f, 0.41f, 0.47f)),
                    null, SkyDraw.white(1f), mv);
        }
    }

    /** Kijkrichting van het laatste scènepunt als azimut en hoogte in graden. */
    private static float[] richting(RijkScene sc) {
        // Needs at least one point in the scene; takes the last one.
        RijkScene.Punt l = sc.punten().get(sc.punten().size() - 1);
        double dx = l.kijk().x - l.pos().x, dy = l.kijk().y - l.pos().y, dz = l.kijk().z - l.pos().z;
        // Azimuth 0 means -Z and grows towards +X, matching dir, so the result can go straight
        // back into dir; elevation is the angle above the horizontal plane.
        return new float[] {
                (float) Math.toDegrees(Math.atan2(dx, -dz)),
                (float) Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))),
        };
    }

    /** Dubbelzijdig getextureerd bord op de hemel, loodrecht op de kijkrichting. */
    private static MeshData bord(float az, float h, float hw, float hh) {
        // At distance 92, slightly inside the stars at 95.
        Vector3f mid = dir(az, h, 92f);
        // rechts is horizontal because it is perpendicular to up; op is perpendicular to both, so
        // the board faces the viewer at the origin.
        Vector3f rechts = new Vector3f(mid).cross(0, 1, 0).normalize(hw);
        Vector3f op = new Vector3f(rechts).cross(mid).normalize(hh);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Vector3f[] p = {
                new Vector3f(mid).sub(rechts).sub(op), new Vector3f(mid).add(rechts).sub(op),
                new Vector3f(mid).add(rechts).add(op), new Vector3f(mid).sub(rechts).add(op),
        };
        float[][] uv = { {0f, 1f}, {1f, 1f}, {1f, 0f}, {0f, 0f} };
        // Both winding orders make the board visible from either side; UV row 1 at the bottom
        // keeps the texture upright.
        for (int[] o : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} })
            for (int i : o) b.addVertex(p[i].x, p[i].y, p[i].z).setUv(uv[i][0], uv[i][1]);
        return b.buildOrThrow();
    }

    /** Mistkam aan de horizon: onderaan kleur c, naar boven doorzichtig, hoogte volgens mistHoogte. */
    private static MeshData vingers(float az, int c) {
        // Sits just above the horizon at 1.2 degrees, distance 90.
        Vector3f mid = dir(az, 1.2f, 90f);
        Vector3f rechts = new Vector3f(mid).cross(0, 1, 0).normalize();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int weg = ARGB.color(0, ARGB.red(c), ARGB.green(c), ARGB.blue(c));
        int n = 48;
        float breed = 40f;
        for (int i = 0; i < n; i++) {
            // 48 columns across x from -40 to 40; x / breed maps each edge to u in [-1, 1] for
            // mistHoogte.
            float x0 = -breed + 2f * breed * i / n, x1 = -breed + 2f * breed * (i + 1) / n;
            float h0 = mistHoogte(x0 / breed), h1 = mistHoogte(x1 / breed);
            Vector3f a0 = new Vector3f(rechts).mul(x0).add(mid);
            Vector3f a1 = new Vector3f(rechts).mul(x1).add(mid);
            for (int[] o : new int[][] {{0, 1, 2, 3}, {3, 2, 1, 0}}) {
                // Each column spans from 0.6 below mid to its own top height; bottom vertices take
                // c, top ones the transparent weg, so the mist fades upward.
                Vector3f[] q = {
                        new Vector3f(a0).add(0, -0.6f, 0), new Vector3f(a1).add(0, -0.6f, 0),
                        new Vector3f(a1).add(0, h1, 0), new Vector3f(a0).add(0, h0, 0),
                };
                int[] kl = { c, c, weg, weg };
                for (int k : o) b.addVertex(q[k].x, q[k].y, q[k].z).setColor(kl[k]);
            }
        }
        return b.buildOrThrow();
    }

    private static float mistHoogte(float u) {
        // Falls to 0 at u = ±1, so the mist tapers off at both ends. At u = 0 the height is 1.6 +
        // 1.1·sin 0.7·sin 1.3 + 0.45 + 0.9 ≈ 3.63.
        float rand = Math.max(0f, 1f - u * u);
        return rand * (1.6f + 1.1f * Mth.sin(u * 5.3f + 0.7f) * Mth.sin(u * 2.1f + 1.3f)
                + 0.9f * Mth.cos(u * 9.7f) * 0.5f + 0.9f);
    }

    private static float nachtFactor(long tijd) {
        // Full night from 13500 to 22500.
        if (tijd >= 13500L && tijd <= 22500L) return 1f;
        // Dusk ramp over 1500 ticks, for example tijd 12750 gives 0.5; the dawn ramp after 22500
        // mirrors it.
        if (tijd > 12000L && tijd < 13500L) return (tijd - 12000L) / 1500f;
        if (tijd > 22500L) return 1f - (tijd - 22500L) / 1500f;
        return 0f;
    }

    private static Matrix4f m(Matrix4fc mv, PoseStack pose) {
        // Copies mv before multiplying, so the event's matrix is left unchanged.
        return new Matrix4f(mv).mul(pose.last().pose());
    }

    /** Van helder in het midden naar onzichtbaar aan de rand. */
    private static MeshData gloed(float r0, float r1, int c) {
        // Flat ring at height 100 in the XZ plane with 40 segments; the inner edge r0 carries c,
        // the outer edge r1 the same colour at alpha 0. Only one winding order is emitted.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int weg = ARGB.color(0, ARGB.red(c), ARGB.green(c), ARGB.blue(c));
        int n = 40;
        for (int i = 0; i < n; i++) {
            double a0 = Math.TAU * i / n, a1 = Math.TAU * (i + 1) / n;
            b.addVertex((float) Math.cos(a0) * r0, 100f, (float) Math.sin(a0) * r0).setColor(c);
            b.addVertex((float) Math.cos(a0) * r1, 100f, (float) Math.sin(a0) * r1).setColor(weg);
            b.addVertex((float) Math.cos(a1) * r1, 100f, (float) Math.sin(a1) * r1).setColor(weg);
            b.addVertex((float) Math.cos(a1) * r0, 100f, (float) Math.sin(a1) * r0).setColor(c);
        }
        return b.buildOrThrow();
    }

    /**
     * Square of half-size s in the XZ plane at height 100, like the glow, so the pose rotation
     * places it on the sky.
     */
    private static MeshData vlak(float s) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        float[][] p = {
                { -s, -s, 0f, 0f }, { s, -s, 1f, 0f }, { s, s, 1f, 1f }, { -s, s, 0f, 1f },
        };
        // Beide zijden, zodat het vlak van weerskanten zichtbaar is.
        for (int[] o : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} })
            for (int i : o) b.addVertex(p[i][0], 100f, p[i][1]).setUv(p[i][2], p[i][3]);
        return b.buildOrThrow();
    }

    /**
     * Azimuth in degrees from -Z towards +X, elevation in degrees, distance d; for example az 90,
     * h 0 gives (d, 0, 0).
     */
    private static Vector3f dir(float az, float h, float d) {
        double a = Math.toRadians(az), hh = Math.toRadians(h);
        return new Vector3f((float) (Math.sin(a) * Math.cos(hh)), (float) Math.sin(hh), (float) (-Math.cos(a) * Math.cos(hh))).mul(d);
    }

    /** Rechtopstaand dubbelzijdig bord op de horizon, iets onder de horizon beginnend. */
    private static MeshData horizon(float az, float hw, float hh) {
        // At elevation 0 and distance 90, from 3 below the horizon up to hh, with a width of 2·hw.
        Vector3f mid = dir(az, 0f, 90f);
        Vector3f rechts = new Vector3f(mid).cross(0, 1, 0).normalize(hw);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Vector3f lo = new Vector3f(mid).add(0, -3f, 0), hi = new Vector3f(mid).add(0, hh, 0);
        Vector3f[] p = {
                new Vector3f(lo).sub(rechts), new Vector3f(lo).add(rechts),
                new Vector3f(hi).add(rechts), new Vector3f(hi).sub(rechts),
        };
        float[][] uv = { {0f, 1f}, {1f, 1f}, {1f, 0f}, {0f, 0f} };
        for (int[] o : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} })
            for (int i : o) b.addVertex(p[i].x, p[i].y, p[i].z).setUv(uv[i][0], uv[i][1]);
        return b.buildOrThrow();
    }

    /**
     * Half-width 1.6·s and half-height 0.8·s; with s = 7 that is 11.2 by 5.6.
     */
    private static MeshData draak(float az, float h, float s, int frame) {
        Vector3f mid = dir(az, h, 92f);
        // Vleugelas horizontaal.
        Vector3f rechts = new Vector3f(mid).cross(0, 1, 0).normalize(s * 1.6f);
        Vector3f op = new Vector3f(rechts).cross(mid).normalize(s * 0.8f);
        // Twee frames boven elkaar in de textuur.
        float v0 = frame * 0.5f, v1 = v0 + 0.5f;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Vector3f[] p = {
                new Vector3f(mid).sub(rechts).sub(op), new Vector3f(mid).add(rechts).sub(op),
                new Vector3f(mid).add(rechts).add(op), new Vector3f(mid).sub(rechts).add(op),
        };
        // Frame 0 uses v 0 to 0.5 of the texture, frame 1 uses v 0.5 to 1.
        float[][] uv = { {0f, v1}, {1f, v1}, {1f, v0}, {0f, v0} };
        for (int[] o : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} })
            for (int i : o) b.addVertex(p[i].x, p[i].y, p[i].z).setUv(uv[i][0], uv[i][1]);
        return b.buildOrThrow();
    }

    /**
     * Het Guh-sterrenbeeld in eenheden van de beeldgrootte. x=naar rechts, y=omhoog.
     */
    private static final float[][] GUH = {
            {  1.0f,  0.0f }, { 0.87f, 0.50f }, { 0.50f, 0.87f }, {-0.50f, 0.87f},
            {-0.87f, 0.50f }, {-1.00f, 0.00f }, {-0.87f,-0.50f }, {-0.50f,-0.87f},
            {  0.0f,-1.00f }, { 0.50f,-0.87f }, { 0.87f,-0.50f },
            // De hoorns.
            {-0.62f, 1.25f }, {-0.45f, 1.55f }, {-0.20f, 1.20f },
            { 0.62f, 1.25f }, { 0.45f, 1.55f }, { 0.20f, 1.20f },
            // Ogen en mond.
            {-0.38f, 0.18f }, { 0.38f, 0.18f }, {-0.25f,-0.38f }, {  0.0f,-0.28f }, { 0.25f,-0.38f },
    };

    /**
     * Index count of the star mesh, needed by each draw; set together with sterren.
     */
    private static int sterIndices;

    private static void bouwSterren() {
        // Vaste seed: elke keer dezelfde hemel.
        RandomSource r = RandomSource.create(20261103L);

        // Vijf keer het sterrenbeeld: azimut, hoogte, grootte.
        float[][] beelden = { {30,55,7}, {150,40,6}, {250,62,8}, {320,33,5.5f}, {95,70,5} };
        // 520 background stars plus 5 × 22 constellation stars = 630.
        int n = 520 + beelden.length * GUH.length;

        // Each star writes 8 vertices (one quad in both windings), which is what this size allows
        // for.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(n * 8 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Achtergrondsterren: klein en zwak.
            for (int i = 0; i < 520; i++) {
                float az = r.nextFloat() * 360f;
                float h = (float) Math.toDegrees(Math.asin(r.nextFloat() * 2f - 1f)); // gelijkmatig over de bol
                float a = 0.25f + r.nextFloat() * 0.5f;
                ster(b, dir(az, h, 95f), 0.12f + r.nextFloat() * 0.12f, ARGB.colorFromFloat(a, 1f, 0.85f + r.nextFloat() * 0.15f, 0.95f));
            }
            for (float[] bl : beelden) {
                Vector3f mid = dir(bl[0], bl[1], 95f);
                // Same right/up construction as bord, scaled so one GUH unit spans bl[2] on the
                // sky.
                Vector3f rechts = new Vector3f(mid).cross(0, 1, 0).normalize(bl[2]);
                Vector3f op = new Vector3f(rechts).cross(mid).normalize(bl[2]);
                for (int i = 0; i < GUH.length; i++) {
                    Vector3f p = new Vector3f(mid).add(new Vector3f(rechts).mul(GUH[i][0])).add(new Vector3f(op).mul(GUH[i][1]));
                    // Indices 17 and 18 are the first two entries of the eyes-and-mouth row;
                    // reordering GUH changes which stars get this look.
                    boolean oog = (i == 17 || i == 18); // de twee oogsterren: groter en blauwig
                    ster(b, p, oog ? 0.42f : 0.30f,
                            oog ? ARGB.colorFromFloat(1f, 0.75f, 0.9f, 1f)
                                : ARGB.colorFromFloat(1f, 1f, 0.8f, 0.92f));
                }
            }
            MeshData mesh = b.buildOrThrow();
            // Read from the draw state before upload; teken passes it with every draw of the
            // buffer.
            sterIndices = mesh.drawState().indexCount();
            sterren = SkyDraw.upload("Vadsrijk guh stars", mesh);
        }
    }

    private static void ster(BufferBuilder b, Vector3f p, float s, int kleur) {
        // Ruitje loodrecht op de richting vanaf het midden.
        Vector3f d = new Vector3f(p).normalize();
        Vector3f rechts = new Vector3f(d).cross(0, 1, 0);
        if (rechts.lengthSquared() < 0.0001f) rechts.set(1, 0, 0); // recht boven of onder: vaste as
        rechts.normalize(s);
        Vector3f op = new Vector3f(rechts).cross(d).normalize(s);
        // Diamond with its tips at p ± op and p ± rechts, each s from the centre.
        Vector3f[] q = { new Vector3f(p).sub(op), new Vector3f(p).add(rechts), new Vector3f(p).add(op), new Vector3f(p).sub(rechts) };
        for (int[] o : new int[][] { {0, 1, 2, 3}, {3, 2, 1, 0} })
            for (int i : o) b.addVertex(q[i].x, q[i].y, q[i].z).setColor(kleur);
    }

    /**
     * Null until the first night frame builds it; teken's null check decides whether to build.
     */
    @Nullable
    private static GpuBuffer sterren;
}

/*
 * Draws a grey mist effect on the client in low-lying ground. Each client tick sets a target
 * strength from the depth at the camera and eases `kracht` toward it. Every 10 game ticks, edge
 * segments are collected from cached 64-block cells around the camera into the flat `zicht` array.
 * Every 2 ticks, particles are spawned along those segments. The fog-distance, fog-colour and
 * render listeners read the shared `kracht` and `zicht`, which are reset whenever the client level
 * changes. `init` must run once to register the listeners.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.SkyDraw;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Matrix4f;

/**
 * Grauwe nevel over het Vadsrijk: dichtere mist en mistkleur in de laagten,
 * slierten langs de diepterand en een nevelwand die langs de isolijnen van
 * de diepte wordt getekend.
 */
public final class GrauweNevelClient {
    private GrauweNevelClient() {
    }

    /** Een cel van de schaduwkaart is 64×64 blokken. */
    static final int CEL = 64;
    /** Veldpunten liggen op een vast 4-blokrooster zodat cellen op hun rand passen. */
    static final int STAP = 4;
    /**
     * 16 grid steps per cell side, so each cell samples a 17×17 grid of points.
     */
    static final int N = CEL / STAP;

    /** Zichtstraal in blokken voor randstukken en nevelwand. */
    static final int ZICHT = 176;
    /**
     * Caps how many uncached cells one `verzamel` call computes; the rest are skipped that round
     * and filled in by later calls.
     */
    static final int CELLEN_PER_TIK = 6;

    /** Aantal nevellagen per randstuk. */
    static final int LAGEN = 4;
    /** Diepte waarboven geen mist meer opkomt. */
    static final float AANLOOP = 40.0f;

    /**
     * Maps a `sleutel` cell key to its segments, six floats each. An empty array marks a cell with
     * no segments, so it is not computed again.
     */
    private static final Map<Long, float[]> CACHE = new HashMap<>();
    // zichtbare randstukken binnen ZICHT blokken: x0, z0, x1, z1, nx, nz
    private static float[] zicht = new float[0];
    /**
     * Number of valid segments in `zicht`. The array can be longer because its buffer is reused.
     */
    private static int zichtN;

    /**
     * Current strength, moved toward `doel` each tick. It is read by fog distance, fog colour and
     * the skip checks.
     */
    private static float kracht;
    private static float doel;
    /** Welke wereld de cache bedient — bij een wereldwissel alles opnieuw opbouwen. */
    private static net.minecraft.client.multiplayer.ClientLevel vorig;
    private static final RandomSource RND = RandomSource.create();

    /**
     * Registers four listeners on the NeoForge game bus: the client tick, fog distance, fog
     * colour, and drawing after translucent blocks.
     */
    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tik());
        NeoForge.EVENT_BUS.addListener((ViewportEvent.RenderFog e) -> mist(e));
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor e) -> kleur(e));
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterTranslucentBlocks e) -> teken(e));
    }

    /**
     * The effect runs only with a level and player present, `GrauweNevel.aan` set, and
     * `Vadsrijk.in` true for the level.
     */
    private static boolean actief(Minecraft mc) {
        return mc.level != null && mc.player != null && GrauweNevel.aan
                && Vadsrijk.in(mc.level);
    }

    /**
     * Puts `cx` in the high 32 bits and `cz` in the low 32. The mask stops a negative `cz` from
     * sign-extending over `cx`, so cx=1, cz=-1 gives 0x00000001FFFFFFFF.
     */
    private static long sleutel(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    // ------------------------------------------------------------------
    // Schaduwkaart: de nullijn van het diepteveld van GrauweNevel per cel als
    // randstukken (marching squares op een STAP-raster).
    // ------------------------------------------------------------------

    static float[] cel(int cx, int cz) {
        // Cell (cx, cz) spans blocks cx*64 to cx*64+64; for example cx=-2 starts at x=-128.
        int x0 = cx * CEL;
        int z0 = cz * CEL;
        // Alleen rekenen waar land is of kan zijn.
        if (!VastelandVorm.inGebied(x0 + CEL / 2.0, z0 + CEL / 2.0)
                && !VastelandVorm.inGebied(x0, z0)
                && !VastelandVorm.inGebied(x0 + CEL, z0 + CEL)) {
            // Returned when neither the centre nor the two sampled corners lie in the area. It is
            // cached like any other result.
            return new float[0];
        }
        double mid = GrauweNevel.diepteZicht(x0 + CEL / 2.0, z0 + CEL / 2.0);
        // Skips the cell outright when the depth magnitude at its centre exceeds 60.
        if (Math.abs(mid) > 60.0) return new float[0];
        // Cell origins are multiples of 64 and STAP divides 64, so edge samples coincide with the
        // neighbouring cell's and segments meet across cell borders.
        double[][] d = new double[N + 1][N + 1];
        for (int i = 0; i <= N; i++) {
            for (int j = 0; j <= N; j++) {
                d[i][j] = GrauweNevel.diepteZicht(x0 + i * STAP, z0 + j * STAP);
            }
        }
        List<float[]> stukken = new ArrayList<>();
        double[] px = new double[4];
        double[] pz = new double[4];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                double a = d[i][j];
                double b = d[i + 1][j];
                double c = d[i + 1][j + 1];
                double e = d[i][j + 1];
                // Checks the square's edges a–b, b–c, e–c and a–e for a sign change and places
                // each crossing by linear interpolation. For example a=2, b=-2 gives fraction 2/4,
                // so px = xa+2. Sign changes around a closed square are always even, so n ends as
                // 0, 2 or 4.
                int n = 0;
                double xa = x0 + i * STAP;
                double za = z0 + j * STAP;
                if ((a < 0) != (b < 0)) { px[n] = xa + STAP * a / (a - b); pz[n++] = za; }
                if ((b < 0) != (c < 0)) { px[n] = xa + STAP; pz[n++] = za + STAP * b / (b - c); }
                if ((e < 0) != (c < 0)) { px[n] = xa + STAP * e / (e - c); pz[n++] = za + STAP; }
                if ((a < 0) != (e < 0)) { px[n] = xa; pz[n++] = za + STAP * a / (a - e); }
                // Joins crossings in pairs, 0–1 and then 2–3, so a square with four crossings
                // yields two segments.
                for (int k = 0; k + 1 < n; k += 2) {
                    double mx = (px[k] + px[k + 1]) / 2;
                    double mz = (pz[k] + pz[k + 1]) / 2;
                    // Alleen randstukken op vrije grond en buiten de ring.
                    if (!VastelandVorm.vrij(mx, mz)
                            || VastelandVorm.inRing(mx, -64.0, mz)) continue;
                    // Gradient via differenties op het raster.
                    double gx = (b - a + (c - e)) / 2;
                    // Averages the differences of both rows (gx) and both columns (gz). The result
                    // is not divided by STAP because only its direction is kept.
                    double gz = (e - a + (c - b)) / 2;
                    double l = Math.hypot(gx, gz);
                    // Drops segments where the gradient is nearly zero, since normalising would
                    // divide by about zero.
                    if (l < 1.0e-6) continue;
                    // Normaal wijst tegen de gradient in.
                    stukken.add(new float[]{(float) px[k], (float) pz[k], (float) px[k + 1],
                            (float) pz[k + 1], (float) (-gx / l), (float) (-gz / l)});
                }
            }
        }
        // Packs the segments into one flat array in the order x0, z0, x1, z1, nx, nz.
        float[] uit = new float[stukken.size() * 6];
        for (int i = 0; i < stukken.size(); i++) System.arraycopy(stukken.get(i), 0, uit, i * 6, 6);
        return uit;
    }

    /**
     * A level change clears the cache, the segment count and both strengths. Inactive or paused,
     * the target drops to 0, strength decays by 10% per tick, and nothing is gathered or spawned.
     */
    private static void tik() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != vorig) {
            vorig = mc.level;
            CACHE.clear();
            zichtN = 0;
            kracht = doel = 0f;
        }
        if (!actief(mc) || mc.isPaused()) {
            doel = 0f;
            kracht *= 0.9f;
            return;
        }
        Vec3 c = mc.gameRenderer.getMainCamera().position();
        double x = c.x;
        double z = c.z;
        // Buiten het vasteland geen mist; daarbinnen groeit de kracht met de diepte.
        boolean vasteland = VastelandVorm.inGebied(x, z);
        if (vasteland && VastelandVorm.vrij(x, z)) {
            double d = GrauweNevel.diepteZicht(x, z);
            // Depth 40 or more gives 0. From 0 to 40 it gives 0.55 times the smoothstep; d=20
            // gives 0.55*glad(0.5)=0.275. Below 0 it rises from 0.55 toward 1: d=-8 gives 0.775,
            // and d≤-16 gives 1.
            doel = d >= AANLOOP ? 0f
                    : d >= 0 ? 0.55f * glad((float) (1.0 - d / AANLOOP))
                    : 0.55f + 0.45f * Mth.clamp((float) (-d / 16.0), 0f, 1f);
        } else {
            doel = 0f;
        }
        // Kracht volgt het doel geleidelijk.
        kracht += (doel - kracht) * 0.08f;
        // Off the mainland with the mist faded out, clearing the count stops both drawing and
        // particles.
        if (!vasteland && kracht < 0.01f) {
            zichtN = 0;
            return;
        }

        long t = mc.level.getGameTime();
        if (t % 10 == 0) verzamel(x, z);
        if (t % 2 == 0 && zichtN > 0) wisps(mc, c);
    }

    private static float glad(float t) {
        // Smoothstep 3t²−2t³, flat at 0 and 1; t=0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Cellen rond de camera ophalen (hoogstens CELLEN_PER_TIK nieuwe per keer) en
     *  hun randstukken binnen ZICHT tot één plat veld bijeenzetten. */
    private static void verzamel(double x, double z) {
        // Past 600 entries the whole cache is dropped and rebuilt gradually, which bounds its
        // memory.
        if (CACHE.size() > 600) CACHE.clear();
        // r = 176/64+1 = 3, so a 7×7 block of cells centred on the camera cell is scanned.
        int r = ZICHT / CEL + 1;
        // floorDiv puts negative coordinates in the lower cell; x=-10 gives cell -1.
        int ccx = Math.floorDiv((int) x, CEL);
        int ccz = Math.floorDiv((int) z, CEL);
        int nieuw = 0;
        List<float[]> lijst = new ArrayList<>();
        int totaal = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                long k = sleutel(ccx + dx, ccz + dz);
                float[] s = CACHE.get(k);
                if (s == null) {
                    if (nieuw >= CELLEN_PER_TIK) continue;
                    s = cel(ccx + dx, ccz + dz);
                    CACHE.put(k, s);
                    nieuw++;
                }
                if (s.length > 0) { lijst.add(s); totaal += s.length; }
            }
        }
        // `totaal` counts every segment before the distance filter, so it is an upper bound. The
        // old buffer is reused when it is large enough.
        float[] uit = zicht.length >= totaal ? zicht : new float[totaal];
        int n = 0;
        double z2 = (double) ZICHT * ZICHT;
        for (float[] s : lijst) {
            for (int i = 0; i < s.length; i += 6) {
                double mx = (s[i] + s[i + 2]) / 2f - x;
                double mz = (s[i + 1] + s[i + 3]) / 2f - z;
                // Keeps a segment only when its midpoint lies within ZICHT blocks of the camera
                // horizontally.
                if (mx * mx + mz * mz > z2) continue;
                System.arraycopy(s, i, uit, n, 6);
                n += 6;
            }
        }
        zicht = uit;
        zichtN = n / 6;
    }

    // ------------------------------------------------------------------
    // Wisps: rook- en wolkflarden langs randstukken nabij de camera.
    // ------------------------------------------------------------------

    private static void wisps(Minecraft mc, Vec3 c) {
        // Two attempts per call, each on a random segment. `zichtN` must be positive, which `tik`
        // checks before calling. Segments whose midpoint is more than 48 blocks away spawn
        // nothing.
        for (int k = 0; k < 2; k++) {
            int i = RND.nextInt(zichtN) * 6;
            float mx = (zicht[i] + zicht[i + 2]) / 2f;
            float mz = (zicht[i + 1] + zicht[i + 3]) / 2f;
            double dx = mx - c.x;
            double dz = mz - c.z;
            if (dx * dx + dz * dz > 48 * 48) continue;
            // Langs de normaal verschoven, met wat spreiding.
            double uit = RND.nextDouble() * 8 - 1;
            double px = mx + zicht[i + 4] * uit + RND.nextGaussian() * 1.5;
            double pz = mz + zicht[i + 5] * uit + RND.nextGaussian() * 1.5;
            // Height runs from 2 below to 8 above the camera.
            double py = c.y - 2.0 + RND.nextDouble() * 10.0;
            // One in three particles is a cloud and the rest are white smoke. Each drifts slowly
            // against the normal and slightly upward.
            mc.level.addParticle(RND.nextInt(3) == 0 ? ParticleTypes.CLOUD : ParticleTypes.WHITE_SMOKE,
                    px, py, pz,
                    zicht[i + 4] * -0.01, 0.004, zicht[i + 5] * -0.01);
        }
    }

    // ------------------------------------------------------------------
    // Schermbeeld: mistafstand en mistkleur.
    // ------------------------------------------------------------------

    /** Helderheid tussen 0.18 en 1 naar de stand van de hemel. */
    private static float daglicht(net.minecraft.client.multiplayer.ClientLevel l) {
        float a = GuhTime.celestialAngle(l);
        // The cosine is scaled by 2 and shifted by 0.5 before clamping, so a=0 gives 2.5 and
        // clamps to 1, while a=0.5 gives -1.5 and clamps to 0.18.
        return Mth.clamp(Mth.cos(a * Mth.TWO_PI) * 2f + 0.5f, 0.18f, 1f);
    }

    private static void mist(ViewportEvent.RenderFog e) {
        Minecraft mc = Minecraft.getInstance();
        // Only atmospheric fog is changed, so fluid fog keeps its own distances.
        if (kracht <= 0.005f || e.getType() != FogType.ATMOSPHERIC || !actief(mc)) return;
        // f runs from 1 at strength 0 to 0.12 at strength 1; strength 0.5 gives 0.56. The near
        // plane gets an extra 0.6 so it stays well before the far plane.
        float f = Mth.lerp(kracht, 1f, 0.12f);
        e.setFarPlaneDistance(e.getFarPlaneDistance() * f);
        e.setNearPlaneDistance(e.getNearPlaneDistance() * f * 0.6f);
    }

    private static void kleur(ViewportEvent.ComputeFogColor e) {
        Minecraft mc = Minecraft.getInstance();
        if (kracht <= 0.005f || !actief(mc)) return;
        // Colour is left alone when the camera is inside a fluid.
        if (e.getCamera().getFluidInCamera() != FogType.ATMOSPHERIC
                && e.getCamera().getFluidInCamera() != FogType.NONE) return;
        // Blending is full from about strength 0.83 upward.
        float m = Math.min(1f, kracht * 1.2f);
        // Grijze mistkleur, gedimd met het daglicht.
        float d = daglicht(mc.level);
        e.setRed(Mth.lerp(m, e.getRed(), 0.62f * d));
        e.setGreen(Mth.lerp(m, e.getGreen(), 0.63f * d));
        e.setBlue(Mth.lerp(m, e.getBlue(), 0.67f * d));
    }

    // ------------------------------------------------------------------
    // Nevelwand: lagen langs de randstukken met golvende doorzichtigheid.
    // ------------------------------------------------------------------

    private static float alpha(double wx, double wz, int laag, Vec3 cam, float tijd) {
        double dx = wx - cam.x;
        double dz = wz - cam.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Afgevlakt vlak bij de camera en richting ZICHT.
        float bij = Mth.clamp((float) ((d - 2.0) / 10.0), 0f, 1f);
        float ver = Mth.clamp((float) ((ZICHT - d) / 50.0), 0f, 1f);
        double golf = Math.sin(wx * 0.045 + wz * 0.031 + tijd * 0.013 + laag * 1.7) * 0.5
                + Math.sin(wx * 0.11 - wz * 0.083 - tijd * 0.021 + laag) * 0.5;
        // `golf` lies in [-1, 1], so the wave factor ranges from 0.44 to 1 and alpha never exceeds
        // 0.21.
        return 0.21f * bij * ver * (float) (0.72 + 0.28 * golf);
    }

    private static void teken(RenderLevelStageEvent.AfterTranslucentBlocks e) {
        Minecraft mc = Minecraft.getInstance();
        if (zichtN == 0 || !actief(mc)) return;

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.position();
        // The partial tick makes the wave move smoothly between game ticks.
        float tijd = mc.level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Nevelkleur gedimd met het daglicht; hoogtes relatief tot de camera.
        float dag = daglicht(mc.level);
        float r = 0.64f * dag;
        float g = 0.65f * dag;
        float b = 0.69f * dag;
        // The bottom sits at most 56 blocks below the camera and never above y=40. At camera y=100
        // it is 40−100=−60, and at y=80 it is 24−80=−56.
        float yb = (float) (Math.min(cam.y - 56, 40) - cam.y);
        float ym = 26.0f;
        float yt = 120.0f;
        // Vertices are given relative to the camera, so the model-view matrix is combined with the
        // current pose.
        Matrix4f mv = new Matrix4f(e.getModelViewMatrix()).mul(e.getPoseStack().last().pose());

        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Zelfde kleur, volledig doorzichtig, voor de bovenrand.
        int leeg = ARGB.colorFromFloat(0f, r, g, b);
        for (int s = 0; s < zichtN; s++) {
            int i = s * 6;
            float nx = zicht[i + 4];
            float nz = zicht[i + 5];
            for (int laag = 0; laag < LAGEN; laag++) {
                // Layers sit 1.5, 7, 12.5 and 18 blocks along the normal.
                float o = 1.5f + laag * 5.5f;
                double ax = zicht[i] + nx * o;
                double az = zicht[i + 1] + nz * o;
                double bx = zicht[i + 2] + nx * o;
                double bz = zicht[i + 3] + nz * o;
                float a0 = alpha(ax, az, laag, cam, tijd);
                float a1 = alpha(bx, bz, laag, cam, tijd);
                // Skips a layer that is practically invisible at both ends.
                if (a0 <= 0.003f && a1 <= 0.003f) continue;
                int c0 = ARGB.colorFromFloat(a0, r, g, b);
                int c1 = ARGB.colorFromFloat(a1, r, g, b);
                float x0 = (float) (ax - cam.x);
                float z0 = (float) (az - cam.z);
                float x1 = (float) (bx - cam.x);
                float z1 = (float) (bz - cam.z);
                // Each layer adds two quads: a band from the bottom up to `ym`, then a strip up to
                // `yt` that fades out.
                bb.addVertex(x0, yb, z0).setColor(c0);
                bb.addVertex(x1, yb, z1).setColor(c1);
                bb.addVertex(x1, ym, z1).setColor(c1);
                bb.addVertex(x0, ym, z0).setColor(c0);

                // Bovenste strook vervaagt naar doorzichtig.
                bb.addVertex(x0, ym, z0).setColor(c0);
                bb.addVertex(x1, ym, z1).setColor(c1);
                bb.addVertex(x1, yt, z1).setColor(leeg);
                bb.addVertex(x0, yt, z0).setColor(leeg);
            }
        }
        // `build` can yield no mesh when no vertex was added, for example when every layer was
        // skipped.
        MeshData mesh = bb.build();
        if (mesh != null) {
            SkyDraw.drawNow("Grauwe nevel", RenderPipelines.DEBUG_QUADS, mesh, null, SkyDraw.white(1f), mv);
        }
    }
}

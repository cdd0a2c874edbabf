package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.Vahoegnir;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Sfeer-effecten in de wereld.
 *
 * <ul>
 *   <li><b>Lichtstralen</b> - op de plekken uit {@code WereldPlekken.LICHTSTRALEN}:
 *       twee kruisende lichtvlakken die met de zon meehellen.</li>
 *   <li><b>Schaduw van de draak</b> - een ovale vlek op de grond onder elke draak,
 *       lengte en breedte mee met de vlieghoogte.</li>
 *   <li><b>Regen</b> rond de camera bij een bui (zie {@link Momenten}).</li>
 * </ul>
 */
final class SfeerWereld {

    /** De draken die nu in beeld zijn - hiervan worden de schaduwen getekend. */
    static final List<Vahoegnir> DRAKEN = new ArrayList<>();

    private SfeerWereld() {}

    /** Werkt de lijst met draken elke tien ticks bij, niet elke frame. */
    static void tick(Minecraft mc) {
        // Refreshed only once every ten game ticks. Between refreshes the list can hold a dragon
        // that has since been removed. Clearing before refilling keeps each dragon in the list
        // once.
        if (mc.level == null || mc.level.getGameTime() % 10 != 0) return;
        DRAKEN.clear();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof Vahoegnir draak && !draak.isRemoved()) DRAKEN.add(draak);
        }
    }

    /** Tekent de lichten, de lichtstralen, de draak-schaduwen en de regen. */
    static void teken(RenderLevelStageEvent.AfterWeather e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 kijk = camera.position();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float tijd = level.getGameTime() + partial;
        // Folds the pose into the model-view matrix, so every vertex below is given relative to
        // the camera position (world minus kijk).
        Matrix4f mv = new Matrix4f(e.getModelViewMatrix()).mul(e.getPoseStack().last().pose());

        // Camera-assen, voor vlakken die naar de kijker gedraaid staan.
        Vector3f rechts = new Vector3f(1, 0, 0).rotate(camera.rotation());
        Vector3f op = new Vector3f(0, 1, 0).rotate(camera.rotation());
        BufferBuilder b = Teken.begin();
        Lichten.teken(b, kijk, rechts, op, tijd, level);
        stralen(b, kijk, level);
        Teken.klaar("Vadsrijk sfeer gloed", b, true, mv);
        // Alleen een tweede buffer als er draken of regen te tekenen zijn.
        if (!DRAKEN.isEmpty() || Momenten.bui(level) > 0.0F && GebiedMist.wWeide > 0.0F) {
            BufferBuilder s = Teken.begin();
            for (Vahoegnir d : DRAKEN) schaduw(s, d, kijk, level, partial);
            regen(s, kijk, rechts, tijd, level);
            Teken.klaar("Vadsrijk sfeer schaduw", s, false, mv);
        }
    }

    /**
     * Lichtbalken boven de lichtstraal-plekken, onderaan het felst en naar boven
     * toe vervagend; alleen overdag en in het woud.
     */
    private static void stralen(BufferBuilder b, Vec3 kijk, ClientLevel level) {
        float dag = GebiedMist.daglicht();
        if (dag < 0.2F || GebiedMist.wWoud <= 0.01F) return;

        float storm = Momenten.storm(level);
        float hoek = GuhTime.celestialAngle(level) * Mth.TWO_PI;
        // The top leans up to 14 blocks along x. When the sine of the angle is zero, the beam
        // stands straight up.
        float helling = Mth.sin(hoek) * 14.0F; // richting volgt de zon

        float a = 0.16F * dag * GebiedMist.wWoud * SfeerConfig.sterkte();
        // Kleur verschuift met de storm.
        float r = Mth.lerp(storm, 0.85F, 1.0F), g = Mth.lerp(storm, 0.95F, 0.55F),
                bl = Mth.lerp(storm, 0.55F, 0.7F);
        for (BlockPos pos : WereldPlekken.LICHTSTRALEN) {
            // Squared distance against 160 * 160 = 25600, so beams more than 160 blocks away are
            // skipped.
            if (pos.distToCenterSqr(kijk.x, kijk.y, kijk.z) > 160.0 * 160.0) continue;
            float x = (float) (pos.getX() + 0.5 - kijk.x);
            float y = (float) (pos.getY() - kijk.y);
            float z = (float) (pos.getZ() + 0.5 - kijk.z);
            float hoog = 42.0F;
            float breed = 2.4F;
            // The top colour has alpha 0 and the bottom 0.3 * a, so the full alpha a sits at the
            // middle row.
            int boven = Teken.kleur(0, r, g, bl);
            int midden = Teken.kleur(a, r, g, bl);
            int onder = Teken.kleur(a * 0.3F, r, g, bl);
            // Twee kruisende vlakken, zodat de balk uit elke hoek een balk blijft.
            for (float[] kruis : new float[][]{{breed, 0}, {0, breed}}) {
                Vector3f o0 = new Vector3f(x - kruis[0], y, z - kruis[1]);
                Vector3f o1 = new Vector3f(x + kruis[0], y, z + kruis[1]);
                // De balk helt mee met de zon.
                Vector3f m0 = new Vector3f(x - kruis[0] + helling * 0.5F, y + hoog * 0.5F, z - kruis[1]);
                Vector3f m1 = new Vector3f(x + kruis[0] + helling * 0.5F, y + hoog * 0.5F, z + kruis[1]);
                // The top edge is 1.4 times as wide as the base, so the beam fans out upward.
                Vector3f t0 = new Vector3f(x - kruis[0] * 1.4F + helling, y + hoog, z - kruis[1] * 1.4F);
                Vector3f t1 = new Vector3f(x + kruis[0] * 1.4F + helling, y + hoog, z + kruis[1] * 1.4F);
                Teken.quad(b, o0, o1, m1, m0, onder, onder, midden, midden);
                Teken.quad(b, m0, m1, t1, t0, midden, midden, boven, boven);
            }
        }
    }

    /**
     * De schaduw van een draak op de grond: een ovaal die met de vlieghoogte groeit
     * en vervaagt, opgebouwd uit een raster van 26x26 vlakjes van 2 blokken, elk op
     * de hoogte van de grond eronder.
     */
    private static void schaduw(BufferBuilder b, Vahoegnir d, Vec3 kijk, ClientLevel level,
                                float partial) {
        double dx = Mth.lerp(partial, d.xo, d.getX());
        double dy = Mth.lerp(partial, d.yo, d.getY());
        double dz = Mth.lerp(partial, d.zo, d.getZ());
        // Only horizontal distance counts. Dragons more than 140 blocks away cast no shadow.
        if ((dx - kijk.x) * (dx - kijk.x) + (dz - kijk.z) * (dz - kijk.z) > 140.0 * 140.0) return;
        if (!level.hasChunk((int) dx >> 4, (int) dz >> 4)) return;
        int grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(dx), (int) Math.floor(dz));
        double hoog = dy - grond;
        // No shadow below 5 blocks under, or above 110 blocks over, the ground at the dragon's
        // column.
        if (hoog > 110.0 || hoog < -5.0) return;

        // Hoe hoger, hoe zwakker - maar nooit helemaal weg.
        float sterkte = (float) Mth.clamp(1.0 - hoog / 110.0, 0.25, 1.0) * 0.5F;
        double yaw = Math.toRadians(d.getYRot());
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // De vlek groeit mee met de hoogte.
        double lang = 16.5 + hoog * 0.09;
        double breed = 25.5 + hoog * 0.15;
        int raster = 26;
        // This is the grid's half-width, 26 blocks: offsets run from -26 to +24 in steps of 2.
        double d2 = raster * 2.0 / 2.0;
        for (int u = 0; u < raster; u++) {
            for (int v = 0; v < raster; v++) {
                double ox = -d2 + u * 2.0, oz = -d2 + v * 2.0;
                // Draaien naar de koerslijn: voor/achter langs de vliegrichting,
                // links/rechts haaks erop.
                double x = (ox * fx + oz * fz) / lang;
                double z = (ox * fz - oz * fx) / breed;
                double r = x * x + z * z;
                if (r > 1.0) continue;
                // Fades from full strength at the centre to zero at the oval's edge.
                float a = (float) (sterkte * (1.0 - r));
                // The +1 samples the ground height at the middle of the 2x2 tile.
                int wx = (int) Math.floor(dx + ox + 1.0);
                int wz = (int) Math.floor(dz + oz + 1.0);
                // Lifted 0.03 above the surface so the tile doesn't z-fight with the ground.
                float y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz) + 0.03F
                        - (float) kijk.y;
                float x0 = (float) (dx + ox - kijk.x), z0 = (float) (dz + oz - kijk.z);
                int c = Teken.kleur(a, 0.12F, 0.08F, 0.16F);
                Teken.quad(b, new Vector3f(x0, y, z0), new Vector3f(x0 + 2, y, z0),
                        new Vector3f(x0 + 2, y, z0 + 2), new Vector3f(x0, y, z0 + 2), c, c, c, c);
            }
        }
    }

    /**
     * Regen: verticale streepjes rond de camera die vallen tot aan de grond.
     */
    private static void regen(BufferBuilder b, Vec3 kijk, Vector3f rechts, float tijd, ClientLevel level) {
        float bui = Momenten.bui(level) * GebiedMist.wWeide;
        if (bui <= 0.01F) return;

        // At a full shower and strength 1, this gives 320 streaks.
        int aantal = (int) (320 * bui * SfeerConfig.sterkte());
        int cx = Mth.floor(kijk.x), cz = Mth.floor(kijk.z);
        // Het streepje ligt langs de horizontale rechts-as van de camera en valt verticaal -
        // vanuit elke hoek ziet het er als regen uit.
        Vector3f w = new Vector3f(rechts.x, 0, rechts.z);
        // When the camera's right axis has almost no horizontal part, fall back to x so normalize
        // never divides by zero.
        if (w.lengthSquared() < 1.0E-4F) w.set(1, 0, 0);
        // Half-width 0.04, so each streak is 0.08 blocks wide.
        w.normalize(0.04F);
        int c0 = Teken.kleur(0, 1.0F, 0.62F, 0.86F), c1 = Teken.kleur(0.6F, 1.0F, 0.62F, 0.86F);
        for (int i = 0; i < aantal; i++) {
            // Deterministisch per streepje: hetzelfde streepje valt elke frame op
            // dezelfde plek.
            long h = i * -7046029254386353131L + 7146057691288625177L;
            h ^= h >>> 29;
            h *= -4658895280553007687L;
            h ^= h >>> 32;
            // Gives -18..18. Because 0..63 mod 37 is uneven, offsets -18..8 come up twice as
            // often.
            int ox = (int) ((h & 63) % 37) - 18;
            int oz = (int) (((h >>> 8) & 63) % 37) - 18;
            float seed = (h >>> 16 & 0xFFFF) / 65536f;
            int wx = cx + ox, wz = cz + oz;
            int grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
            float top = (float) kijk.y + 16.0F;
            // Falls 0.9 blocks per tick through a 30-block band from 16 above the camera to 14
            // below it. The seed spreads the phases.
            float y = top - ((tijd * 0.9F + seed * 30.0F) % 30.0F);
            if (y < grond) continue; // onder de grond geen regen
            float x = wx + 0.5F + (seed - 0.5F) * 0.8F - (float) kijk.x;
            // seed * 7 % 1 gives a second fraction from the same seed, so the x and z jitter
            // differ.
            float z = wz + 0.5F + ((seed * 7 % 1) - 0.5F) * 0.8F - (float) kijk.z;
            float ry = y - (float) kijk.y;
            // Each streak is 1.5 blocks tall, transparent at the top and 0.6 alpha at the bottom.
            Teken.quad(b, new Vector3f(x - w.x, ry + 1.5F, z - w.z), new Vector3f(x + w.x, ry + 1.5F, z + w.z),
                    new Vector3f(x + w.x, ry, z + w.z), new Vector3f(x - w.x, ry, z - w.z), c0, c0, c1, c1);
        }
    }
}

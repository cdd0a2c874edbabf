/*
 * Animates a storm-catcher: three bobbing rings, a turning crown and an orb, with a lightning
 * strike once per 30-unit window. bouw builds the ring, crown and orb meshes once, and teken and
 * tik compute the same window k and strike time from inslag. The visuals and sounds therefore
 * agree on when a strike happens. geluidFase stores the last window whose thunder played.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Stormvanger: drie zwevende, draaiende ringen onder een kroon met een orb. De orb laadt op tot
 * een bliksem inslaat; tussen de inslagen springen vonken tussen de ringen.
 */
final class StormvangerModel extends Model {

    /**
     * These are each ring's height and radius in model units. bouw uses twice each radius for its
     * voxel circle.
     */
    private static final float[] RING_Y = {8, 15, 21}, RING_R = {5, 3.9f, 3};
    private static final float KROON_Y = 28, BOL_X = 6, BOL_Y = 3.4f;

    private final Mesh[] ring = new Mesh[3];
    private Mesh kroon, orb;

    @Override
    void bouw() {
        for (int i = 0; i < 3; i++) {
            Voxels v = vox();
            double r = RING_R[i] * 2;
            // Point counts are six per voxel of radius: 60, 46 and 36.
            int n = (int) (r * 6);
            for (int k = 0; k < n; k++) {
                double a = Math.PI * 2 * k / n;
                // k / 3 % 2 switches colour every three points along the ring.
                v.zet((int) Math.floor(r * Math.cos(a)), 0, (int) Math.floor(r * Math.sin(a)),
                    k / 3 % 2 == 0 ? CU : GOUD);
            }
            // Four vanes sit at 45°, 135°, 225° and 315°, each running inward from r - 1 to r - 2.
            for (int k = 0; k < 4; k++) { // kleppen
                double a = Math.PI / 2 * k + Math.PI / 4;
                v.lijn((r - 1) * Math.cos(a) + 0.5, 0.5, (r - 1) * Math.sin(a) + 0.5,
                    (r - 2) * Math.cos(a) + 0.5, 0.5, (r - 2) * Math.sin(a) + 0.5, 0, ROOSTER);
            }
            ring[i] = Mesh.bouwer().voxels(v, 0.5f, 0, 0, 0).klaar();
        }

        Voxels k = vox(); // open kroon
        k.ringY(0, 0, 0, 0, 2.6, 4.2, GOUD);
        // Six struts lean inward from radius 3.4 at the base to 2.4 at height 4.5, each topped
        // with a block.
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6;
            k.lijn(3.4 * Math.cos(a), 0.5, 3.4 * Math.sin(a), 2.4 * Math.cos(a), 4.5,
                2.4 * Math.sin(a), 0, GOUD);
            k.zet((int) Math.floor(2.4 * Math.cos(a)), 5, (int) Math.floor(2.4 * Math.sin(a)),
                ROZE_BETON);
        }
        kroon = Mesh.bouwer().voxels(k, 0.5f, 0, 0, 0).klaar();

        orb = Mesh.bouwer().bol(0, 0, 0, 0.7f, 0.7f, 0.7f, 10, 14, WIT,
            (x, y, z) -> 0xFFFFC4EE, 15).klaar();
    }

    private static float inslag(int k) {
        // The strike time for window k is 30·k + 4 plus 18 times hash(k * 7 + 3). It depends only
        // on k, so every caller gets the same moment for a window.
        return k * 30f + 4 + hash(k * 7 + 3) * 18;
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        float tt = s.t + s.fase;
        int k = (int) Math.floor(tt / 30f);
        float sinds = tt - inslag(k);
        boolean slag = sinds >= 0 && sinds < 0.9f;
        // Before the strike, sinds is negative and lading stays 1. It holds 1 during the 0.9
        // flash, then falls to 0 at sinds = 4; for example, sinds = 2 gives 0.5.
        float lading = slag ? 1 : Math.max(0, 1 - Math.max(0, sinds) / 4f);

        for (int i = 0; i < 3; i++) {
            float bob = (float) Math.sin(tt * 0.8f + i * 2.1f) * 0.35f;
            // Even rings turn one way and odd rings the other, at rates 25, 37 and 49. Each ring
            // bobs ±0.35 with its own phase.
            t.push().zet(0, RING_Y[i] + bob, 0)
                .draaiY((i % 2 == 0 ? 1 : -1) * tt * (25 + i * 12)).deel(ring[i]).pop();
        }
        t.push().zet(0, KROON_Y, 0).draaiY(-tt * 18).deel(kroon).pop();

        // The orb scale combines a slow pulse of ±0.2 with up to 0.4 extra while charged.
        float puls = 0.8f + 0.2f * (float) Math.sin(tt * 3) + 0.4f * lading;
        t.push().zet(0, KROON_Y + 1.6f, 0).schaal(puls, puls, puls)
            .deel(orb, 0x00F000F0, -1).pop();
        t.zuil(0, 0, 1, KROON_Y - 2, 0.45f, 6, alfa(0xFFFF5FC8, 0.35f + 0.4f * lading),
            alfa(0xFFFFD8F2, 0.5f + 0.5f * lading));
        t.halo(0, KROON_Y + 1.6f, 0, 2.5f + 3 * lading, alfa(0xFFFF5FC8, 0.4f + 0.5f * lading));

        if (slag) {
            // The seed changes about 14 times per unit of sinds, so the bolt shape jumps during
            // the flash.
            int seed = k * 131 + (int) (sinds * 14);
            float[] p = new float[27];
            for (int i = 0; i <= 8; i++) {
                float f = i / 8f, wild = (1 - f) * 5;
                // The sideways jitter and the per-window offset of up to ±4 both shrink as f nears
                // 1, so the bolt converges on the orb.
                p[i * 3] = i == 8 ? 0 : (hash(seed + i * 3) - 0.5f) * wild + (hash(k) - 0.5f) * 8 * (1 - f);
                // Nine points run from y = 62 down to 62 - 32.4 = 29.6, which is the orb height
                // KROON_Y + 1.6. The last point has x = z = 0.
                p[i * 3 + 1] = 62 - f * 32.4f;
                p[i * 3 + 2] = i == 8 ? 0 : (hash(seed + i * 3 + 1) - 0.5f) * wild + (hash(k + 5) - 0.5f) * 8 * (1 - f);
            }
            // The bolt is drawn twice: a wide tinted pass, then a thin bright core.
            t.bliksem(p, 0.55f, alfa(0xFFFF5FC8, 0.7f));
            t.bliksem(p, 0.22f, 0xFFFFD8F2);
            for (int i = 0; i < 3; i++) { // de ringen roeren mee
                float a = hash(seed + 40 + i) * 6.28f;
                // One beam runs from the crown to a hashed point on each ring.
                t.balk(0, KROON_Y, 0, (float) Math.cos(a) * RING_R[i], RING_Y[i],
                    (float) Math.sin(a) * RING_R[i], 0.15f, 0xFFFFD8F2, alfa(0xFFFF5FC8, 0.6f));
            }
        } else if (t.dichtbij(96)) { // vonken tussen de ringen, tussen de slagen
            // Time is cut into 0.4-unit slots. A spark appears only when a slot's hash exceeds
            // 0.72, and only for its first 0.15.
            int c = (int) Math.floor(tt / 0.4f);
            if (hash(c * 17 + 1) > 0.72f && tt - c * 0.4f < 0.15f) { // incidenteel, kort zichtbaar
                int i = (int) (hash(c * 17 + 2) * 2.99f);
                float a = hash(c * 17 + 3) * 6.28f;
                float x0 = (float) Math.cos(a) * RING_R[i], z0 = (float) Math.sin(a) * RING_R[i];
                // The partner ring is i + 1, except for ring 2, which pairs with ring 1. The end
                // angle is 0.3 past the start angle.
                float x1 = (float) Math.cos(a + 0.3f) * RING_R[i + (i < 2 ? 1 : -1)],
                    z1 = (float) Math.sin(a + 0.3f) * RING_R[i + (i < 2 ? 1 : -1)];
                float y1 = RING_Y[i + (i < 2 ? 1 : -1)];
                // The midpoint is shifted by hash minus 0.5 in x and z so the spark kinks.
                float mx = (x0 + x1) / 2 + (hash(c) - 0.5f), my = (RING_Y[i] + y1) / 2, mz = (z0 + z1) / 2 + (hash(c + 9) - 0.5f);
                t.bliksem(new float[] {x0, RING_Y[i], z0, mx, my, mz, x1, y1, z1}, 0.12f, 0xFFFFD8F2);
            }
        }

        if (t.dichtbij(80)) { // zwevende blokjes rond de bol
            for (int i = 0; i < 8; i++) {
                float a = tt * (1.2f + i * 0.13f) + i * 0.8f;
                // Eight cubes circle BOL_X, BOL_Y, each at its own speed and radius and with a
                // vertical swing of ±1.3.
                float r = 1.1f + 0.6f * hash(i), y = BOL_Y + (float) Math.sin(tt * 0.9f + i) * 1.3f;
                t.blokje(BOL_X + (float) Math.cos(a) * r, y, (float) Math.sin(a) * r, 0.12f,
                    0xFFFF5FC8);
            }
            t.halo(BOL_X, BOL_Y, 0, 1.6f, alfa(0xFFFF5FC8, 0.5f));
        }
    }

    /** Donder en vonken bij elke inslag; daartussen af en toe een vonk op de ringen. */
    @Override
    void tik(Staat s, ClientLevel level) {
        float tt = s.t + s.fase;
        int k = (int) Math.floor(tt / 30f);
        float sinds = tt - inslag(k);
        // This is the same strike window that teken tests, so the thunder coincides with the drawn
        // bolt.
        if (sinds >= 0 && sinds < 0.9f) {
            // Storing k lets the thunder play once per window, even though several ticks fall in
            // the flash.
            if (s.be.geluidFase != k) {
                s.be.geluidFase = k;
                net.minecraft.world.phys.Vec3 w = s.wereld(0, KROON_Y, 0);
                level.playLocalSound(w.x, w.y, w.z,
                    net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
                    net.minecraft.sounds.SoundSource.AMBIENT, 1.2f, 1.4f, false);
                level.playLocalSound(w.x, w.y, w.z,
                    net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,
                    net.minecraft.sounds.SoundSource.AMBIENT, 0.8f, 1.2f, false);
            }
            // Three sparks per tick appear within ±1.5 of the crown centre and up to 2 above it.
            for (int i = 0; i < 3; i++) {
                net.minecraft.world.phys.Vec3 w = s.wereld((level.getRandom().nextFloat() - 0.5f) * 3,
                    KROON_Y + level.getRandom().nextFloat() * 2,
                    (level.getRandom().nextFloat() - 0.5f) * 3);
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, w.x, w.y, w.z, 0, 0, 0);
            }
        } else if (level.getRandom().nextFloat() < 0.08f) {
            int i = level.getRandom().nextInt(3);
            float a = level.getRandom().nextFloat() * 6.28f;
            net.minecraft.world.phys.Vec3 w = s.wereld((float) Math.cos(a) * RING_R[i], RING_Y[i],
                (float) Math.sin(a) * RING_R[i]);
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, w.x, w.y, w.z, 0, 0.05, 0);
            if (level.getRandom().nextFloat() < 0.3f) {
                level.playLocalSound(w.x, w.y, w.z,
                    net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,
                    net.minecraft.sounds.SoundSource.AMBIENT, 0.12f, 2, false);
            }
        }
    }
}

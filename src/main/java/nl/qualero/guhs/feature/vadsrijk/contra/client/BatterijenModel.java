package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Bouwwerken;

/**
 * De batterijtorens: in elke geladen toren stijgt energie door een lichte zuil omhoog.
 * Tussen twee volle torens schiet af en toe een korte bliksemboog over.
 * Alles is licht en deeltjes; er worden geen blokken gebakken.
 */
final class BatterijenModel extends Model {

    /** de torenparen waartussen een boog kan overslaan (indices in {@link Bouwwerken#TORENS}) */
    private static final int[][] PAREN = {{0, 1}, {0, 2}, {1, 3}, {2, 4}, {3, 4}};

    @Override
    void bouw() {
        // niets vooraf te bakken: alles wordt per frame getekend
    }

    /** Hoogte van de energiezuil van toren {@code t} bij vulling {@code vulling}. */
    private static float niveau(int t, int vulling) {
        // Column top rises from 1 at fill 0 to h - 1 at fill 4, where h is TORENS[t][3]; for h =
        // 10 and fill 2 that is 1 + 8 * 2 / 4 = 5.
        int h = Bouwwerken.TORENS[t][3];
        return 1f + (h - 2) * vulling / 4f;
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        // The block's phase is added to its clock once here, and every timing below uses tt.
        float tt = s.t + s.fase;
        boolean fijn = t.dichtbij(72f);

        // de zuilen energie
        for (int i = 0; i < Bouwwerken.TORENS.length; i++) {
            int[] d = Bouwwerken.TORENS[i];
            int v = s.vulling[i];
            if (v <= 0) continue;
            // Column radius comes from TORENS[i][2]; a value of 30 gives 3 - 1.15 = 1.85.
            float r = d[2] / 10f - 1.15f;
            float naar = niveau(i, v) + (float) Math.sin(tt * 2.3f + i) * 0.12f;
            int zon = alfa(-41016, 0.38f);
            int kern = alfa(-41016, 0.6f);
            t.zuil(d[0], d[1], 1f, naar, r, 10, zon, kern);
            t.zuil(d[0], d[1], 1f, naar, r * 0.45f, 6, alfa(-9998, 0.3f), alfa(-9998, 0.5f));
            t.halo(d[0], naar, d[1], r * 1.6f, alfa(-41016, 0.45f));
            // de vonkjes die omhoog stijgen
            if (fijn) for (int b = 0; b < 7; b++) {
                float sn = hash(i * 31 + b);
                // Each spark climbs from y 1 to the column top and then wraps; b / 7 spaces the
                // seven sparks a seventh of a cycle apart.
                float f = ((tt * (0.22f + 0.2f * sn) + b / 7f) % 1f);
                float a = sn * 6.28f + tt * 0.7f;
                float rr = r * 0.7f * hash(i * 31 + b + 99);
                t.blokje(d[0] + (float) Math.cos(a) * rr, 1f + f * (naar - 1f),
                        d[1] + (float) Math.sin(a) * rr, 0.08f + 0.06f * sn, -9998);
            }
        }

        // de bliksems tussen volle paren
        for (int p = 0; p < PAREN.length; p++) {
            int a = PAREN[p][0], b = PAREN[p][1];
            if (s.vulling[a] < 4 || s.vulling[b] < 4) continue;
            // eens elke ~1,1 s, maar per paar ietsje uit de maat
            int slot = (int) Math.floor(tt / 1.1f + p * 0.37f);
            float in = tt - (slot - p * 0.37f) * 1.1f;
            // Depends only on slot and pair, so every frame in one slot agrees on whether this
            // pair flashes.
            if (hash(slot * 13 + p) < 0.5f) continue;
            if (in > 0.28f) continue;                       // na een fractie verdwijnt hij weer
            int[] da = Bouwwerken.TORENS[a], db = Bouwwerken.TORENS[b];
            float ax = da[0], ay = da[3] + 7, az = da[1];
            float bx = db[0], by = db[3] + 7, bz = db[1];
            // een kronkelige lijn van a naar b; elk slot een nieuwe welving
            int n = 6;
            float[] pts = new float[(n + 1) * 3];
            // in * 20 changes the seed every 0.05 s, so the arc reshapes about six times during
            // its 0.28 s.
            int seed = slot * 7 + p * 101 + (int) (in * 20);
            for (int k = 0; k <= n; k++) {
                float f = k / (float) n;
                float boog = 4f * f * (1 - f) * 1.8f;       // bol naar boven
                // Endpoints are never jittered so the arc always touches both towers; inner points
                // shift up to 0.3 each way.
                float j = (k == 0 || k == n) ? 0f : 0.6f;
                pts[k * 3]     = ax + (bx - ax) * f + (hash(seed + k) - 0.5f) * j;
                pts[k * 3 + 1] = ay + (by - ay) * f + boog + (hash(seed + k + 50) - 0.5f) * j;
                pts[k * 3 + 2] = az + (bz - az) * f + (hash(seed + k + 80) - 0.5f) * j;
            }
            t.bliksem(pts, 0.35f, alfa(-41016, 0.6f));
            t.bliksem(pts, 0.12f, -9998);                   // een wit-ige kern
            t.halo(ax, ay, az, 1.2f, alfa(-41016, 0.6f));
            t.halo(bx, by, bz, 1.2f, alfa(-41016, 0.6f));
        }
    }

    @Override
    void tik(Staat s, ClientLevel level) {
        float tt = s.t + s.fase;
        // vonkjes boven elke geladen toren - puur client-side
        for (int i = 0; i < Bouwwerken.TORENS.length; i++) {
            int v = s.vulling[i];
            // Roughly a 12% chance per loaded tower per tick.
            if (v <= 0 || level.getRandom().nextFloat() >= 0.12f) continue;
            int[] d = Bouwwerken.TORENS[i];
            float r = d[2] / 10f - 1.3f;
            Vec3 w = s.wereld(d[0] + (level.getRandom().nextFloat() - 0.5f) * r, niveau(i, v),
                    d[1] + (level.getRandom().nextFloat() - 0.5f) * r);
            level.addParticle(ParticleTypes.END_ROD, w.x, w.y, w.z, 0, 0.02, 0);
        }
        // volle machine = af en toe een zachte knettering
        int slot = (int) Math.floor(tt / 1.1f);
        if (slot != s.be.geluidFase && hash(slot * 13) >= 0.5f) {
            s.be.geluidFase = slot;
            boolean vol = true;
            // Sounds only when the first five towers are all at fill 4 or more.
            for (int i = 0; i < 5; i++) vol &= s.vulling[i] >= 4;
            if (vol) {
                Vec3 w = s.wereld(0f, 22f, -3f);
                level.playLocalSound(w.x, w.y, w.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                        SoundSource.AMBIENT, 0.15f, 1.9f, false);
            }
        }
    }
}

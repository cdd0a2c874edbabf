/*
 * Server-side particle helpers for zone 7 built on one colour palette. The shape helpers cirkel,
 * lijn, kegel, donut and golf forward unchanged to Z6Vfx. The effect helpers stoom, vonken, koper,
 * roet, boog and feest emit particles through ServerLevel.sendParticles and Vfx.deeltjes, with
 * particle counts scaled by the radius r. feest reuses stoom for its closing puff.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

/**
 * Zone-7-vfx: het mechaniek-palet — koper, vonken, stoom, roet — op de gedeelde primitieven van `vfx`
 * en `Z6Vfx`. Puur serverzijdig.
 */
public final class Z7Vfx {
    private Z7Vfx() {}

    // --- het palet ---
    public static final int ROOD = 0xFF2A2A;
    public static final int ROZE = 0xFF5FC8;
    public static final int PAARS = 0xA040FF;
    public static final int GEEL = 0xFFD62A;
    public static final int KOPER = 0xD98A4E;
    public static final int MESSING = 0xE6C060;
    public static final int KOPERGROEN = 0x6AC8A8;
    public static final int VADSROZE = 0xFF6FC8;
    /** Lichtroze stoom. */
    public static final int STOOM = 0xFFD6EE;
    public static final int ROET = 0x4A4048;

    public static void cirkel(ServerLevel sl, Vec3 c, double r, int ticks, int kleur) { Z6Vfx.cirkel(sl, c, r, ticks, kleur); }
    public static void lijn(ServerLevel sl, Vec3 a, Vec3 b, double breed, int ticks, int kleur) { Z6Vfx.lijn(sl, a, b, breed, ticks, kleur); }
    public static void kegel(ServerLevel sl, Vec3 punt, Vec3 dir, double r, double graden, int ticks, int kleur) { Z6Vfx.kegel(sl, punt, dir, r, graden, ticks, kleur); }
    public static void donut(ServerLevel sl, Vec3 c, double binnen, double buiten, int ticks, int kleur) { Z6Vfx.donut(sl, c, binnen, buiten, ticks, kleur); }

    /** Stoom: wolkjes en roze damp die oploopt. */
    public static void stoom(ServerLevel sl, Vec3 v, double r) {
        // Counts are cast to int, so fractions are dropped: r=1.5 gives 15 clouds, 21 pink dust
        // and 12 steam dust. The layers start at v, v+0.2 and v+0.5, so the steam appears to rise.
        sl.sendParticles(ParticleTypes.CLOUD, v.x, v.y, v.z, (int) (10 * r), r * 0.4, r * 0.3, r * 0.4, 0.03);
        sl.sendParticles(new DustParticleOptions(VADSROZE, 1.8f), v.x, v.y + 0.2, v.z, (int) (14 * r), r * 0.5, r * 0.4, r * 0.5, 0);
        sl.sendParticles(new DustParticleOptions(STOOM, 2.2f), v.x, v.y + 0.5, v.z, (int) (8 * r), r * 0.4, r * 0.5, r * 0.4, 0);
    }

    /** Stuivende vonken. */
    public static void vonken(ServerLevel sl, Vec3 v, double r) {
        // Unlike stoom, both counts here have a floor: r=2 gives 8+16=24 sparks from Vfx.deeltjes
        // and 6+12=18 electric sparks.
        Vfx.deeltjes(sl, Deeltje.VONK, v, (int) (8 + 8 * r), VADSROZE, r * 0.5, 0.08);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, v.x, v.y, v.z, (int) (6 + 6 * r), r * 0.4, r * 0.4, r * 0.4, 0.1);
    }

    /** Kopergruis. */
    public static void koper(ServerLevel sl, Vec3 v, double r) {
        Vfx.deeltjes(sl, Deeltje.VONK, v, (int) (8 + 6 * r), KOPER, r * 0.5, 0.07);
        sl.sendParticles(new DustParticleOptions(KOPERGROEN, 1.2f), v.x, v.y, v.z, (int) (6 * r), r * 0.4, r * 0.3, r * 0.4, 0);
    }

    /** Rook en roet. */
    public static void roet(ServerLevel sl, Vec3 v, double r) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, v.x, v.y, v.z, (int) (10 * r), r * 0.5, r * 0.4, r * 0.5, 0.02);
        sl.sendParticles(new DustParticleOptions(ROET, 1.6f), v.x, v.y, v.z, (int) (10 * r), r * 0.5, r * 0.4, r * 0.5, 0);
    }

    /** Een elektrische boog van a naar b: een straal met rondspringende vonken erlangs. */
    public static void boog(ServerLevel sl, Vec3 a, Vec3 b, int ticks) {
        Vfx.straal(sl, a, b, 0.35, VADSROZE, ticks);
        // Takes two points per block of distance, but never fewer than 4 steps. A 10-block arc
        // gives n=20 and 21 sparks, with i running from 0 to n inclusive so both ends get one.
        // Each spark is jittered by up to ±0.25 on every axis.
        int n = (int) Math.max(4, a.distanceTo(b) * 2.0);
        for (int i = 0; i <= n; i++) {
            Vec3 p = a.lerp(b, i / (double) n).add((sl.getRandom().nextDouble() - 0.5) * 0.5, (sl.getRandom().nextDouble() - 0.5) * 0.5, (sl.getRandom().nextDouble() - 0.5) * 0.5);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** De vrolijke afloop: confetti, hartjes en stoom. */
    public static void feest(ServerLevel sl, Vec3 v, double r) {
        Vfx.deeltjes(sl, Deeltje.CONFETTI, v, (int) (20 * r), VADSROZE, r * 0.6, 0.1);
        Vfx.deeltjes(sl, Deeltje.CONFETTI, v, (int) (12 * r), MESSING, r * 0.6, 0.1);
        // The hearts start r×0.4 above v so they sit over the confetti.
        Vfx.deeltjes(sl, Deeltje.HART, v.add(0, r * 0.4, 0), (int) (3 + 2 * r), 0xFF7AC8, r * 0.4, 0.04);
        stoom(sl, v, r);
    }

    public static void golf(ServerLevel sl, Vec3 v, double r, int kleur) { Z6Vfx.golf(sl, v, r, kleur); }
}

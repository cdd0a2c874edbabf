/*
 * Provides visual effects for the zone-4 creatures. The three attack effects look up BaasVfx once,
 * by reflection, and then call its static methods. If the lookup or a call fails, the effect is
 * skipped. The circle and line effects pass straight through to Telegraaf. Splash, celebration and
 * wind send server particles whose counts and spread grow with the given radius or path.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/** Effecten voor de zone-4-wezens. Windup, cast en treffer gaan via reflectie naar BaasVfx,
 *  als die klasse er is; anders doen ze niets. */
public final class Z4Vfx {
    private Z4Vfx() {}

    // Palet.
    public static final int ROOD = 0xFF2A2A;
    public static final int ROZE = 0xFF5FC8;
    public static final int PAARS = 0xA040FF;
    public static final int GEEL = 0xFFD62A;
    public static final int ZEE = 0x7AD8F0;
    public static final int LAMPION = 0xFFC860;

    /* -- koppeling naar BaasVfx, via reflectie -------------- */

    private static boolean gezocht;
    /**
     * These stay null until zoek() finds BaasVfx, and remain null if the class or a method is
     * missing.
     */
    private static java.lang.reflect.Method windup;
    private static java.lang.reflect.Method cast;
    private static java.lang.reflect.Method treffer;

    /**
     * Runs the lookup only once: `gezocht` is set before trying, so a failed lookup is not
     * repeated on every effect call.
     */
    private static void zoek() {
        if (gezocht) return;
        gezocht = true;
        try {
            Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx");
            Class<?> baas = nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas.class;
            // The parameter types must match exactly, including primitive int and double, or the
            // lookup fails and all three effects are turned off.
            windup = c.getMethod("windup", baas, int.class);
            cast = c.getMethod("cast", baas, String.class, int.class);
            treffer = c.getMethod("treffer", baas, net.minecraft.world.phys.Vec3.class,
                double.class, int.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Geen BaasVfx: de aanroepen hieronder doen dan niets.
            windup = null;
            cast = null;
            treffer = null;
        }
    }

    /**
     * Calls the static method with a null receiver; a missing method or any exception thrown
     * during the call just means no effect.
     */
    private static void roep(java.lang.reflect.Method m, Object... args) {
        if (m == null) return;
        try {
            m.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Geen partikels is prima.
        }
    }

    /** Windup-effect van een aanval. */
    public static void windup(VadsrijkBaas b, int ticks) {
        zoek();
        roep(windup, b, ticks);
    }

    /** Cast-effect van een aanval. */
    public static void cast(VadsrijkBaas b, String id, int ticks) {
        zoek();
        roep(cast, b, id, ticks);
    }

    /** Treffer/inslag van een aanval. */
    public static void treffer(VadsrijkBaas b, Vec3 waar, double r, int kleur) {
        zoek();
        // The radius and colour are boxed into the varargs array, and invoke unboxes them to
        // double and int.
        roep(treffer, b, waar, r, kleur);
    }

    public static void cirkel(ServerLevel sl, Vec3 c, double r, int ticks, int kleur) {
        Telegraaf.cirkel(sl, c, r, ticks, kleur);
    }

    public static void lijn(ServerLevel sl, Vec3 a, Vec3 b, double breed, int ticks, int kleur) {
        Telegraaf.lijn(sl, a, b, breed, ticks, kleur);
    }

    /** Plons: spetters, belletjes en wit stof. */
    public static void plons(ServerLevel sl, Vec3 v, double r) {
        // Particle counts scale with r and are truncated; at r = 2 this sends 40 splashes, 20
        // bubbles and 16 dust, spread over half the radius.
        sl.sendParticles(ParticleTypes.SPLASH, v.x, v.y + 0.3, v.z,
            (int) (20 * r), r * 0.5, 0.2, r * 0.5, 0.2);
        sl.sendParticles(ParticleTypes.BUBBLE_POP, v.x, v.y + 0.3, v.z,
            (int) (10 * r), r * 0.5, 0.3, r * 0.5, 0.02);
        sl.sendParticles(new DustParticleOptions(0xF2FAFF, 1.4f), v.x, v.y + 0.2, v.z,
            (int) (8 * r), r * 0.5, 0.1, r * 0.5, 0);
    }

    /** Feest: gekleurd stof, hartjes en bloesem. */
    public static void feest(ServerLevel sl, Vec3 v, double r) {
        // Each of the three colours gets its own burst of 14 × r dust.
        for (int k : new int[]{0xFF8AD0, LAMPION, 0x9AF0C8}) {
            sl.sendParticles(new DustParticleOptions(k, 1.6f), v.x, v.y, v.z,
                (int) (14 * r), r * 0.6, r * 0.5, r * 0.6, 0);
        }
        // Hearts number 3 + 2r, so there are at least 3 even for a tiny radius; at r = 1.5 that is
        // 6.
        sl.sendParticles(ParticleTypes.HEART, v.x, v.y + r * 0.5, v.z,
            (int) (3 + r * 2), r * 0.4, 0.3, r * 0.4, 0);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, v.x, v.y, v.z,
            (int) (10 * r), r * 0.5, r * 0.5, r * 0.5, 0.05);
    }

    /** Wind: een wolkenspoor van a naar b. */
    public static void wind(ServerLevel sl, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        // Steps in tenths from a toward b, placing one cloud puff at each step, lifted 0.8 above
        // the path.
        for (double s = 0; s < 1; s += 0.1) {
            Vec3 p = a.add(d.scale(s));
            sl.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 0.8, p.z, 1, 0.3, 0.3, 0.3, 0.02);
        }
    }
}

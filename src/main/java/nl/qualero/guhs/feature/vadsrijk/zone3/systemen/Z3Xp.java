package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;

/** Xp in zone 3: elke bron levert een vast deel van de beloningXp van het level
 *  (level begrensd op 1..99, minimaal 1 xp).
 */
public final class Z3Xp {

    /**
     * Equals 1/55, the fraction mob() uses.
     */
    public static final double MOB = 0.01818181818181818;
    public static final double BAAS = 0.35;
    public static final double HOOFDQUEST = 0.45;
    public static final double ZIJQUEST = 0.18;
    public static final double PREMIE = 0.05;
    public static final double CONTRACT = 0.1;

    private Z3Xp() {}

    /**
     * The level is clamped to 1..99 and the result is at least 1. If beloningXp gave 200, mob
     * yields round(200/55) = round(3.64) = 4.
     */
    private static int deel(int level, double deel) {
        int l = Math.max(1, Math.min(99, level));
        // Rounded before the floor, so any fraction below 0.5 xp still gives 1.
        return (int) Math.max(1L, Math.round(Levels.beloningXp(l) * deel));
    }

    public static int mob(int level) {
        return deel(level, 1.0D / 55.0D);
    }

    public static int baas(int level) {
        return deel(level, 0.35D);
    }

    public static int quest(int level, boolean hoofd) {
        return deel(level, hoofd ? 0.45D : 0.18D);
    }

    /** Premie: 0.05 van de beloningXp. */
    public static int premie(int level) {
        return deel(level, 0.05D);
    }

    /** Jachtcontract: 0.1 van de beloningXp. */
    public static int contract(int level) {
        return deel(level, 0.1D);
    }
}

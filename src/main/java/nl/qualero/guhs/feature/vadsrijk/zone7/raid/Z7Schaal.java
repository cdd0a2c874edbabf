package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

/**
 * Eén plek voor alles dat meeschaalt met het aantal spelers (begrensd tussen
 * {@link #MIN} en {@link #MAX}).
 */
public final class Z7Schaal {

    public static final int MIN = 1;
    public static final int MAX = 10;

    /** Levensfactor voor een solo-speler. */
    public static final double SOLO_FACTOR = 0.8;

    private Z7Schaal() {
    }

    public static int n(int spelers) {
        // Clamps to 1..10, so zero or negative counts act as solo and counts above ten act as ten.
        return Math.max(MIN, Math.min(MAX, spelers));
    }

    /**
     * Levensschaling: 0.8 solo, anders 0.55 + 0.45 per speler.
     */
    public static double factor(int spelers) {
        int n = n(spelers);
        // Solo gets 0.8 instead of the formula's 1.0. Two players give 1.45 and ten give 5.05.
        return n == 1 ? SOLO_FACTOR : 0.55 + 0.45 * n;
    }

    /** Schadeschaling: 0.9 + 0.02 per speler. */
    public static double schadeFactor(int spelers) {
        return 0.9 + 0.02 * n(spelers);
    }

    /**
     * Aantal mechanieken: de helft van de spelers, naar boven afgerond, minstens één.
     */
    public static int mech(int spelers) {
        return Math.max(1, (n(spelers) + 1) / 2);
    }

    /** Adds op de baas: één, plus één per drie spelers. */
    public static int adds(int spelers) {
        // Integer division: 1-2 players give one add, 3-5 give two, 6-8 three, 9-10 four.
        return 1 + n(spelers) / 3;
    }

    /**
     * Ticks voor de klep: solo 160, anders 100.
     */
    public static int klepTicks(int spelers) {
        return n(spelers) == 1 ? 100 + 60 : 100;
    }

    /**
     * Solo krijgt 25% meer enragetijd.
     */
    public static double enrageFactor(int spelers) {
        return n(spelers) == 1 ? 1.25 : 1.0;
    }
}

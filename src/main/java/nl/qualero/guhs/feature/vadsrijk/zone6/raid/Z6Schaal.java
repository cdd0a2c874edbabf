package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

/**
 * Schaalt de raid met het aantal spelers (begrensd op 2..10).
 */
public final class Z6Schaal {

    public static final int MIN = 2;
    public static final int MAX = 10;

    private Z6Schaal() {
    }

    /** Begrens het spelersaantal op 2..10. */
    public static int n(int spelers) {
        // Clamps to 2..10. Example: 0 or 1 player counts as 2, and 15 counts as 10.
        return Math.max(MIN, Math.min(MAX, spelers));
    }

    /**
     * De schaalfactor: 0.55 + 0.45 per speler (2 spelers -> 1.45, 10 spelers -> 5.05).
     */
    public static double factor(int spelers) {
        // Example: 4 players gives 0.55 + 1.8 = 2.35.
        return 0.55 + 0.45 * n(spelers);
    }

    /**
     * De schadefactor: 0.94 (2 spelers) tot 1.1 (10 spelers).
     */
    public static double schadeFactor(int spelers) {
        return 0.9 + 0.02 * n(spelers);
    }

    /** Het aantal mech-aanvallen: 2 -> 2, 4 -> 2, 6 -> 3, 8 -> 4, 10 -> 5. */
    public static int mech(int spelers) {
        // Integer division rounds up for odd counts. Example: 5 gives 3 and 9 gives 5.
        return Math.max(2, (n(spelers) + 1) / 2);
    }

    /** Het aantal gewone adds: 2 -> 1, 3-5 -> 2, 6-8 -> 3, 9-10 -> 4. */
    public static int adds(int spelers) {
        // Integer division. Example: 7 gives 1 + 2 = 3.
        return 1 + n(spelers) / 3;
    }
}

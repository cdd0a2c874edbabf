package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * De combo-reeks per speler: elke treffer binnen het venster verlengt de
 * reeks; na een verlopen venster begint de teller opnieuw.
 */
public final class Reeks {

    /** Combo-venster in ticks (5 s). */
    public static final int VENSTER = 100;

    private record Stand(int n, long laatst) {
    }

    /**
     * The map is only touched inside synchronized methods.
     */
    private static final Map<UUID, Stand> STANDEN = new HashMap<>();

    private Reeks() {
    }

    /**
     * Registreert een treffer en geeft de nieuwe stand terug (1, 2, 3, …).
     * Een verlopen venster begint opnieuw bij 1.
     */
    public static synchronized int tel(UUID speler, long nu) {
        Stand s = STANDEN.get(speler);
        // The window is inclusive: a hit exactly 100 ticks after the previous one extends the run,
        // while 101 restarts it at 1. Each hit opens a fresh window.
        int n = s != null && nu - s.laatst() <= VENSTER ? s.n() + 1 : 1;
        STANDEN.put(speler, new Stand(n, nu));
        return n;
    }

    /** De actuele stand (0 = geen lopende reeks). */
    public static synchronized int stand(UUID speler, long nu) {
        Stand s = STANDEN.get(speler);
        // An expired entry reports 0 here but stays in the map until verlopen or wis removes it.
        return s != null && nu - s.laatst() <= VENSTER ? s.n() : 0;
    }

    /** Verwijdert de verlopen reeksen en geeft per speler-uuid de stand
     *  waarop de reeks doodliep. */
    public static synchronized Map<UUID, Integer> verlopen(long nu) {
        Map<UUID, Integer> weg = new LinkedHashMap<>();
        Iterator<Map.Entry<UUID, Stand>> it = STANDEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Stand> e = it.next();
            // Strictly greater, the counterpart of <= in tel and stand, so at any tick an entry is
            // either live or expired, never both.
            if (nu - e.getValue().laatst() > VENSTER) {
                weg.put(e.getKey(), e.getValue().n());
                it.remove();
            }
        }
        return weg;
    }

    /** Wist de stand van één speler. */
    public static synchronized void wis(UUID speler) {
        STANDEN.remove(speler);
    }

    /** Wist alle standen. */
    public static synchronized void wisAlles() {
        STANDEN.clear();
    }

    // --- beloningskromme ------------------------------------------------------

    /** XP-factor voor een reeks met stand {@code n}: +10 % vanaf 10, +15 %
     *  vanaf 25, +20 % vanaf 50. */
    public static double xpFactor(int n) {
        // For example, 9 gives 1.0 and 30 gives 1.15.
        return n >= 50 ? 1.2 : n >= 25 ? 1.15 : n >= 10 ? 1.1 : 1.0;
    }

    /** Is {@code n} een mijlpaal (10, 25, 50, daarna elke 25)? */
    public static boolean mijlpaal(int n) {
        // This gives 10, 25, 50, 75, 100, and so on.
        return n == 10 || n == 25 || n == 50 || (n > 50 && n % 25 == 0);
    }

    // --- noten-reeks ----------------------------------------------------------

    /**
     * De toonhoogte bij reeks-stand {@code n} (1-gebaseerd): de stappen van een
     * majeurtoonladder vanaf toon 0,6, elke zeven stappen een oktaaf hoger,
     * begrensd op 2,0.
     */
    public static float toon(int n) {
        // Halve-toonafstanden van de majeurtoonladder.
        int[] ladder = {0, 2, 4, 5, 7, 9, 11};
        // An n of 0 or below counts as step 0. For example, n = 8 is step 7, 12 semitones, pitch
        // 1.2. From n = 13 on (21 semitones, about 2.02) the pitch stays at 2.0.
        int stap = Math.max(0, n - 1);
        int halve = ladder[stap % 7] + 12 * (stap / 7);
        return (float) Math.min(2.0, 0.6 * Math.pow(2.0, halve / 12.0));
    }
}

package nl.qualero.guhs.feature.vadsrijk.ritme;

import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerKlok;

/**
 * Het weer per zone. Zone 1 houdt de roze bui van {@link SfeerKlok}; de
 * andere zones krijgen hier hun eigen bui: 2=sneeuw, 3=bloesem, 4=regen,
 * 5=wolken, 6=zand. Zones 2..4 krijgen na de bui een regenboog.
 * <p>
 * Alleen de berekening leeft hier—puur, zodat hij testbaar is.
 */
public final class WeerKlok {

    /** Bui: duur en ramp (in ticks), en de duur van de regenboog. */
    public static final int BUI_DUUR = 1400;
    public static final int BOOG_DUUR = 1400;
    public static final int BUI_RAMP = 160;

    /** De lampiongloed van zone 4 in de avond. */
    public static final int GLOED_START = 11_200, GLOED_DUUR = 3000 + 800, GLOED_RAMP = 700;

    /** De mist rond zonsopgang. */
    public static final int MIST_START = 22_600, MIST_DUUR = 3000 + 400, MIST_RAMP = 700;
    private WeerKlok() {}

    /** Deterministisch zaad: hetzelfde weer voor iedere kijker. */
    private static long hash(long dag, int zone) {
        // The zone is mixed in, so zones roll differently on the same day. Mist uses zone 99 as
        // its own stream.
        long h = dag * 2654435761L ^ (zone + 7) * 0x9E3779B97F4A7C15L ^ 0x5DEECE66DL;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 31;
        // The 47-bit mask keeps h non-negative, so the % and / in callers never give negative
        // results.
        return h & 0x7FFFFFFFFFFFL;
    }

    /** Starttijd van de bui van {@code dag} in deze zone, of &lt;0 als er die dag geen komt. */
    public static long buiStart(long dag, int zone) {
        // Zone 1's shower comes from SfeerKlok. Zones outside 1..6 get none either.
        if (zone < 2 || zone > 6) return -1; // zone 1: fix-sfeer's roze bui
        long h = hash(dag, zone);
        // Zone 6 skips 1 day in 4, the others 1 day in 3.
        if ((zone == 6 ? h % 4 == 0 : h % 3 == 0)) return -1;
        // Zones 2..5 start in 1200..8999 and zone 6 in 5000..9499. Example: h/4 % 7800 = 3000
        // gives start 4200.
        long van = zone == 6 ? 5000 : 1200, breed = zone == 6 ? 4500 : 7800;
        return van + (h / 4) % breed; // verspreid, niet tegelijk overal
    }

    /** Sterkte van de bui nu, 0..1. */
    public static float bui(long dag, long tijd, int zone) {
        long s = buiStart(dag, zone);
        return s < 0 ? 0f : SfeerKlok.venster(tijd, s, BUI_DUUR, BUI_RAMP);
    }

    public static float bui(Level level, int zone) { return bui(Ritme.dag(level), Ritme.tijd(level), zone); }

    /** Sterkte van de regenboog ná de bui, alleen in zones 2..4. */
    public static float regenboog(long dag, long tijd, int zone) {
        if (zone < 2 || zone > 4) return 0f;
        long s = buiStart(dag, zone);
        // Example: a start of 4200 puts the rainbow window at 5400..6800.
        long b = s + BUI_DUUR - 200; // de boog begint al terwijl het regent
        return s < 0 ? 0f : SfeerKlok.venster(tijd, b, BOOG_DUUR, 200);
    }

    public static float regenboog(Level level, int zone) { return regenboog(Ritme.dag(level), Ritme.tijd(level), zone); }

    /** De lampiongloed brandt dagelijks in de avond, alleen in zone 4. */
    public static float gloed(long tijd, int zone) {
        return zone == 4 ? SfeerKlok.venster(tijd, GLOED_START, GLOED_DUUR, GLOED_RAMP) : 0f;
    }

    /** Is het op de ochtend van deze dag mistig? */
    public static boolean mistDag(long dag) { return (hash(dag, 99) % 2) == 0; }

    /**
     * Sterkte van de mist rond zonsopgang, op dagen waarvoor {@link #mistDag}
     * geldt. Tijden vóór 6000 tellen als verlengde van de nacht ervoor.
     */
    public static float mist(long dag, long tijd) {
        // The mist window runs 22600..26000, past midnight. Morning times up to 6000 are shifted
        // by 24000 so both halves fall on one scale. Example: tijd 1000 becomes 25000.
        long t = tijd < 6000 ? tijd + 24_000 : tijd;                          // de nacht doorgeteld
        // Before 6000 the sunrise belongs to this dag. Later in the day it belongs to the next, so
        // one sunrise is decided by one mistDag roll.
        long morgen = tijd < 6000 ? dag : dag + 1;                            // de dag van de komende zonsopgang
        return mistDag(morgen) ? SfeerKlok.venster(t, MIST_START, MIST_DUUR, MIST_RAMP) : 0f;
    }

    public static float mist(Level level) { return mist(Ritme.dag(level), Ritme.tijd(level)); }

    /**
     * Welke soort bui in deze zone valt ("" = geen). Eén plek voor
     * iedereen die het weer per zone moet weten.
     */
    public static String soort(int zone) {
        return switch (zone) {
            // Zone 1 still has a kind even though buiStart returns -1 for it. Its shower comes
            // from SfeerKlok.
            case 1 -> "roze";
            case 2 -> "sneeuw";
            case 3 -> "bloesem";
            case 4 -> "regen";
            case 5 -> "wolken";
            case 6 -> "zand";
            default -> "";
        };
    }

    /** Starttijd van de roze bui van zone 1, uit {@link SfeerKlok}. */
    public static long buiStartZone1(Level level) { return SfeerKlok.buiStart(level); }
}

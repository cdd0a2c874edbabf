package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.world.GuhTime;

/**
 * Sfeerfasen van het Vadsrijk, puur berekend uit de tijd van de dag, zodat
 * server en client zonder berichten hetzelfde uitkomen.
 */
public final class SfeerKlok {
    /* tijden in ticks binnen de dag */
    public static final int GOLF_START = 12500;
    /**
     * The wave runs from GOLF_START until DAGERAAD + 400, which is 23600.
     */
    public static final int GOLF_DUUR = 420;
    public static final int DAGERAAD = 23200;
    public static final int STORM_START = 11800;
    public static final int STORM_DUUR = 3600;
    public static final int STORM_RAMP = 300;
    public static final int BUI_DUUR = 1200;
    public static final int BOOG_DUUR = 1400;

    private SfeerKlok() {
    }

    /** Ticks sinds GOLF_START, of -1 buiten GOLF_START tot DAGERAAD + 400. */
    public static long golfFase(Level level) {
        long tijd = GuhTime.timeOfDay(level);
        // At time 13000 the phase is 500.
        return (tijd < GOLF_START || tijd >= DAGERAAD + 400) ? -1 : tijd - GOLF_START;
    }

    /** 1 tot DAGERAAD, daarna in 400 ticks aflopend naar 0. */
    public static float dageraadFactor(Level level) {
        long tijd = GuhTime.timeOfDay(level);
        if (tijd < DAGERAAD) {
            return 1f;
        }
        // At 23400 this gives 0.5, and from 23600 on it is clamped to 0.
        return Mth.clamp((DAGERAAD + 400 - tijd) / 400f, 0f, 1f);
    }

    /** Sterkte van de storm, 0..1. */
    public static float storm(Level level) {
        long tijd = GuhTime.timeOfDay(level);
        // The storm lasts from 11800 to 15400 and ramps over 300 ticks.
        return venster(tijd, STORM_START, STORM_DUUR, STORM_RAMP);
    }

    /**
     * Start-tick van de bui van vandaag, of -1 als er geen is. Afgeleid uit het dagnummer,
     * op ongeveer een derde van de dagen geen bui.
     */
    public static long buiStart(Level level) {
        // Derived only from the day number, so server and client agree without messages.
        long dag = GuhTime.day(level);
        long h = dag * 2654435761L;
        h = (h ^ (dag << 13)) ^ 0x5DEECE66DL;
        h = (h ^ (h >>> 17)) & 0x7fffffffL;
        // When h divides by 3 there is no shower that day.
        if (h % 3 == 0) {
            return -1L;
        }
        // (h / 3) % 6000 is 0 to 5999, so the start is 1500 to 7499.
        return 1500 + (h / 3) % 6000; // tussen 1500 en 7500
    }

    public static float bui(Level level) {
        long start = buiStart(level);
        return start < 0 ? 0f : venster(GuhTime.timeOfDay(level), start, BUI_DUUR, 120);
    }

    /** De regenboog begint 200 ticks voor het einde van de bui. */
    public static float regenboog(Level level) {
        long start = buiStart(level);
        // The rainbow starts 1000 ticks into the shower and lasts 1400.
        return start < 0 ? 0f : venster(GuhTime.timeOfDay(level), start + BUI_DUUR - 200, BOOG_DUUR, 200);
    }

    /** Sterkte van de nacht, 0..1. */
    public static float nacht(Level level) {
        long tijd = GuhTime.timeOfDay(level);
        // Night runs from 12800 to 23200 and ramps over 900 ticks.
        return venster(tijd, 12800, 10400, 900);
    }

    /** 0 buiten [start, start + duur), daarbinnen met {@code ramp} ticks op- en aflopend tot 1. */
    public static float venster(long tijd, long start, long duur, long ramp) {
        // With start 100, duur 1000 and ramp 200, time 150 gives 0.25 and time 1000 gives 0.5. A
        // ramp longer than half the duration peaks below 1.
        long verstreken = tijd - start;
        if (verstreken < 0 || verstreken >= duur) {
            return 0f;
        }
        float aanloop = Math.min(1f, verstreken / (float) ramp);
        float einde = Math.min(1f, (duur - verstreken) / (float) ramp);
        return Math.min(aanloop, einde);
    }
}

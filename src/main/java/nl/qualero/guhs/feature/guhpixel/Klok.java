/*
 * Reads real wall-clock time, independent of world days: current epoch milliseconds, today's epoch
 * day in the system time zone, and the time left until the next local midnight.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.time.LocalDate;

/** De echte klok: de tijd nu in milliseconden, en de dag van vandaag, los van de dagen in de wereld. */
public final class Klok {

    private Klok() {}

    /** Milliseconden sinds 1970. */
    public static long nu() {
        return System.currentTimeMillis();
    }

    /** De dag van vandaag, als dagnummer sinds 1970. */
    public static long dag() {
        return LocalDate.now().toEpochDay();
    }

    /** Milliseconden tot het begin van morgen (middernacht), als {@link #dag} een dag verder springt. */
    public static long totMorgen() {
        // Start of tomorrow in the system zone minus now; a result of 3,600,000 means one hour
        // remains until dag() changes.
        return LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() - nu();
    }
}

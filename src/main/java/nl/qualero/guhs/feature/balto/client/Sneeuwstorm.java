/*
 * Keeps one storm strength per named source and reports the strongest one as the storm in effect.
 * Each source sets and clears only its own entry, so when one source stops, the others stay
 * active.
 */
package nl.qualero.guhs.feature.balto.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * De sneeuwstorm rond de camera. Verschillende bronnen kunnen hem aanzetten, elk met een eigen
 * sterkte; de sterkste geldt. {@link #uit} zet alleen de storm van die bron uit.
 */
public final class Sneeuwstorm {

    /** De sterkte van een storm: sneeuw, wind, mist en stof, elk van 0 tot 1. */
    public record Sterkte(float sneeuw, float wind, float mist, float stof) {
        /**
         * Strength is compared by the plain sum of the four parts. For example, (1,0,0,0) sums to
         * 1 and loses to (0.5,0.5,0.5,0), which sums to 1.5.
         */
        float som() {
            return sneeuw + wind + mist + stof;
        }
    }

    /**
     * A concurrent map, so sources can change while nu reads it. A second zet from the same source
     * replaces that source's entry.
     */
    private static final Map<String, Sterkte> BRONNEN = new ConcurrentHashMap<>();

    private Sneeuwstorm() {}

    /** Zet de storm van deze bron. */
    public static void zet(String bron, float sneeuw, float wind, float mist, float stof) {
        BRONNEN.put(bron, new Sterkte(sneeuw, wind, mist, stof));
    }

    /** Zet de storm van deze bron uit. */
    public static void uit(String bron) {
        BRONNEN.remove(bron);
    }

    /** De storm die nu geldt: die van de sterkste bron, of null als er geen is. */
    @Nullable
    public static Sterkte nu() {
        Sterkte beste = null;
        for (Sterkte s : BRONNEN.values()) {
            // Uses strict greater-than, so when two sums are equal the one met first in the map's
            // unspecified order wins.
            if (beste == null || s.som() > beste.som()) beste = s;
        }
        return beste;
    }
}

/*
 * Toggleable pet settings; each constant yields a translation key made from its lowercase name,
 * and byIndex maps any integer onto the constants.
 */
package nl.qualero.guhs.feature.piep;

import java.util.Locale;

/** Wat je aan of uit kunt zetten bij een diertje. */
public enum PiepInstelling {
    /** Loopt achter de baas aan. */
    VOLGEN,
    /** Zwerft rond als het niet volgt of zit. */
    RONDVADSEN;

    /** De instelling op deze plek, rondom geteld. */
    public static PiepInstelling byIndex(int i) {
        // floorMod keeps negative indexes in range. With two constants, -1 gives RONDVADSEN and 2
        // gives VOLGEN.
        return values()[Math.floorMod(i, values().length)];
    }

    /** Vertaalsleutel; met ".aan" of ".uit" erachter de melding bij omzetten. */
    public String key() {
        return "gui.guhs.piep.instelling." + name().toLowerCase(Locale.ROOT);
    }
}

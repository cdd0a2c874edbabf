package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.Locale;

/** Alle zeilen die je kunt kiezen. */
public enum Zeil {
    /**
     * Order matters: WerfMenu and vanNummer use the index, while saving uses the name. Renaming a
     * value makes saved boats fall back to MIKA.
     */
    MIKA, KNABBEL, STREEP, HART, STER, KRUIMEL;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Zeil vanNaam(String naam) {
        for (Zeil z : values()) if (z.name().equals(naam)) return z;
        return MIKA;
    }

    /** Elk getal geeft een zeil; buiten het bereik wordt rondgeteld. */
    public static Zeil vanNummer(int nummer) {
        // With six sails, 7 gives KNABBEL and -1 gives KRUIMEL.
        return values()[Math.floorMod(nummer, values().length)];
    }
}

package nl.qualero.guhs.feature.guhwinter;

import java.time.ZonedDateTime;
import java.util.Locale;

/**
 * Waar in het seizoen we zijn. Elke waarde is een stuk kalender.
 */
public enum GuhwinterFase {

    /** Nog niet begonnen. */
    VOOR,

    /** Het Sint-seizoen, tot pakjesavond. */
    SINT,

    /** Pakjesavond (5 december). */
    PAKJESAVOND,

    /** Kerst — van 6 tot en met 25 december. */
    KERST,

    /** Oudjaar (26 dec-2 jan). */
    OUDJAAR,

    /** Voorbij het seizoen. */
    AFGELOPEN;

    /** De fase op een datum-tijd. */
    public static GuhwinterFase op(ZonedDateTime t) {
        // Each test checks only an upper bound because the earlier returns have already excluded
        // everything before it. This relies on START < PAKJESAVOND < KERST < OUDJAAR < EINDE. The
        // constant order is also the order zetGezien compares by ordinal.
        if (t.isBefore(Guhwinter.START)) return VOOR;
        if (t.isBefore(Guhwinter.PAKJESAVOND)) return SINT;
        if (t.isBefore(Guhwinter.KERST)) return PAKJESAVOND;
        if (t.isBefore(Guhwinter.OUDJAAR)) return KERST;
        if (t.isBefore(Guhwinter.EINDE)) return OUDJAAR;
        return AFGELOPEN;
    }

    /** Of het Sint-seizoen loopt; VOOR telt ook mee. */
    public boolean sint() {
        return this == VOOR || this == SINT || this == PAKJESAVOND;
    }

    public boolean kerst() {
        return this == KERST;
    }

    public boolean oudjaar() {
        return this == OUDJAAR;
    }

    /** Of het seizoen nog niet voorbij is. */
    public boolean bezig() {
        return this != AFGELOPEN;
    }

    /** De vertaalsleutel van deze fase. */
    public String sleutel() {
        // PAKJESAVOND gives "guhwinter.kern.fase.pakjesavond"; Locale.ROOT keeps lowercasing
        // independent of the server locale.
        return "guhwinter.kern.fase." + name().toLowerCase(Locale.ROOT);
    }
}

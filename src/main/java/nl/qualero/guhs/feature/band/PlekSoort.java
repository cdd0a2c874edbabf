package nl.qualero.guhs.feature.band;

/** Waar een guh van de band is: in de wereld, als item ergens, of weg op een eigen plek. */
public enum PlekSoort {
    /** Onbekend: nog nooit gezien. */
    ONBEKEND,
    /** Loopt los rond in de wereld. */
    WERELD,
    /** Loopt met de speler mee. */
    BIJ_JOU,
    /** Woont in een huisje. */
    HUISJE,
    /** Slaapt binnen in een huisje. */
    SLAAPT_IN_HUISJE,
    /** Logeert in een guhkamer. */
    GUHKAMER,
    /** Rijdt op iets. */
    RIJDT_OP,
    /** Rijdt mee met iemand. */
    RIJDT_MEE,
    /** Rust uit in de knabbelvelden. */
    IN_DE_KNABBELVELDEN,
    /** Logeert in de wolkjes van de droom. */
    IN_DE_WOLKJES,
    /** Is op vakantie. */
    OP_VAKANTIE,
    /** Is op kantoor. */
    OP_KANTOOR,
    /** Rent in een guhwiel. */
    GUHWIEL,
    /** Als item bij een speler. */
    ITEM_SPELER,
    /** Als item in een kist. */
    ITEM_KIST,
    /** Als item in een Bank Guh. */
    ITEM_BANK,
    /** Als item in de rugzak van een andere guh. */
    ITEM_RUGZAK,
    /** Als item op de grond. */
    ITEM_GROND;

    /** De naam waaronder deze soort wordt opgeslagen. */
    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** De soort met deze {@link #id()}, of {@link #ONBEKEND}. */
    public static PlekSoort van(String id) {
        for (PlekSoort s : values()) if (s.id().equals(id)) return s;
        return ONBEKEND;
    }
}

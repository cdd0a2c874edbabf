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
    /** Rust uit in de knabbelvelden. */
    IN_DE_KNABBELVELDEN,
    /** Logeert in de wolkjes van de droom. */
    IN_DE_WOLKJES,
    /** Is op vakantie. */
    OP_VAKANTIE,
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
    ITEM_GROND
}

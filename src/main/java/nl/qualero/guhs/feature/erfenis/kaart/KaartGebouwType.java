/*
 * Defines the building types of the shared map surface, each with a string id, a footprint of
 * width by depth, and a table of how many may stand at each hoeve level. Stored data finds a type
 * again through van, matching on id. Before maxAantal and maxLevel read a hoeve level, it is
 * clamped to 1..10, so out-of-range levels act like the nearest end. HOEVE and MAMMOETWEI get
 * special cases in topLevel, maxLevel and knus.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import javax.annotation.Nullable;

/**
 * De gebouwtypen op het gedeelde kaartvlak, elk met een afdruk (breedte × diepte) en het maximum aantal per
 * hoevelevel.
 */
public enum KaartGebouwType {
    /**
     * These two types are capped at one at every hoeve level.
     */
    HOEVE("hoeve", 11, 11, aantalLineair(1, 1, 1, 1, 1, 1, 1, 1, 1, 1)),
    MARKTPLEIN("marktplein", 9, 9, aantalLineair(1, 1, 1, 1, 1, 1, 1, 1, 1, 1)),

    GUHHUTJE("guhhutje", 5, 5, aantalLineair(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)),
    KIPPENHOK("kippenhok", 8, 10, aantalLineair(1, 1, 1, 2, 2, 2, 3, 3, 3, 3)),
    AKKER("akker", 8, 8, aantalLineair(1, 2, 2, 3, 3, 4, 4, 5, 5, 6)),
    SCHAAPSKOOI("schaapskooi", 10, 12, aantalLineair(1, 1, 1, 2, 2, 2, 2, 3, 3, 3)),
    OPSLAGSCHUUR("opslagschuur", 7, 7, aantalLineair(1, 1, 1, 2, 2, 2, 3, 3, 3, 3)),
    BOSJE("bosje", 10, 10, aantalLineair(1, 1, 1, 1, 2, 2, 2, 2, 2, 2)),
    HOUTZAGERIJ("houtzagerij", 7, 7, aantalLineair(1, 1, 1, 1, 1, 2, 2, 2, 2, 2)),
    /**
     * A leading 0 keeps a type unavailable at low hoeve levels: for TIMMERSCHUUR, maxAantal(2) is
     * 0 and maxAantal(3) is 1.
     */
    TIMMERSCHUUR("timmerschuur", 6, 6, aantalLineair(0, 0, 1, 1, 1, 1, 1, 1, 1, 1)),
    MOLEN("molen", 7, 7, aantalLineair(0, 0, 1, 1, 1, 1, 1, 1, 1, 1)),
    BAKKERIJ("bakkerij", 7, 7, aantalLineair(0, 0, 1, 1, 1, 1, 1, 2, 2, 2)),
    KOEIENSTAL("koeienstal", 12, 12, aantalLineair(0, 0, 1, 1, 1, 2, 2, 2, 2, 2)),
    KONIJNENREN("konijnenren", 8, 8, aantalLineair(0, 0, 1, 1, 1, 2, 2, 2, 2, 2)),
    EENDENVIJVER("eendenvijver", 10, 10, aantalLineair(0, 0, 1, 1, 1, 1, 2, 2, 2, 2)),
    WEVERIJ("weverij", 7, 7, aantalLineair(0, 0, 1, 1, 1, 1, 2, 2, 2, 2)),
    GROEVE("groeve", 10, 10, aantalLineair(0, 0, 1, 1, 1, 2, 2, 2, 2, 2)),
    STEENBAKKERIJ("steenbakkerij", 7, 7, aantalLineair(0, 0, 1, 1, 1, 1, 2, 2, 2, 2)),
    SPEELTUIN("speeltuin", 8, 8, aantalLineair(0, 0, 1, 1, 1, 1, 1, 1, 1, 1)),
    GUHPENSION("guhpension", 8, 8, aantalLineair(0, 0, 1, 1, 1, 1, 1, 1, 1, 1)),
    DETECTIVEBUREAU("detectivebureau", 6, 6, aantalLineair(0, 0, 1, 1, 1, 1, 1, 1, 1, 1)),

    BIJENHOF("bijenhof", 8, 8, aantalLineair(0, 0, 0, 0, 1, 1, 1, 2, 2, 2)),
    BOOMGAARD("boomgaard", 10, 10, aantalLineair(0, 0, 0, 0, 1, 1, 1, 2, 2, 2)),
    KAASMAKERIJ("kaasmakerij", 7, 7, aantalLineair(0, 0, 0, 0, 1, 1, 1, 1, 1, 1)),
    ZANDKUIL("zandkuil", 8, 8, aantalLineair(0, 0, 0, 0, 1, 1, 1, 2, 2, 2)),
    GLASBLAZERIJ("glasblazerij", 7, 7, aantalLineair(0, 0, 0, 0, 1, 1, 1, 1, 2, 2)),
    BOUWBLOKKENWERKPLAATS("bouwblokkenwerkplaats", 9, 9, aantalLineair(0, 0, 0, 0, 1, 1, 1, 1, 1, 2)),
    DORPSCAFE("dorpscafe", 8, 8, aantalLineair(0, 0, 0, 0, 1, 1, 1, 1, 1, 1)),
    MUZIEKTENT("muziektent", 9, 9, aantalLineair(0, 0, 0, 0, 1, 1, 1, 1, 1, 1)),

    LOKET("loket", 5, 5, aantalLineair(0, 0, 0, 0, 0, 1, 1, 1, 1, 1)),
    VADSMAST("vadsmast", 4, 4, aantalLineair(0, 0, 0, 0, 0, 0, 1, 1, 1, 1)),
    KAARSENMAKERIJ("kaarsenmakerij", 6, 6, aantalLineair(0, 0, 0, 0, 0, 0, 1, 1, 1, 1)),
    /**
     * Only available from hoeve 9, and topLevel limits it to level 3.
     */
    MAMMOETWEI("mammoetwei", 16, 16, aantalLineair(0, 0, 0, 0, 0, 0, 0, 0, 1, 1));

    /** Hoogste hoevelevel. */
    public static final int MAX_HOEVE = 10;

    public final String id;
    public final int breedte;
    public final int diepte;
    /** Max aantal per hoeveniveau; index 1..MAX_HOEVE, {@code aantal[0]} is 0. */
    private final int[] aantal;

    KaartGebouwType(String id, int breedte, int diepte, int[] aantal) {
        this.id = id;
        this.breedte = breedte;
        this.diepte = diepte;
        this.aantal = aantal;
    }

    /** @param perHoeve aantal bij hoeve 1..10. */
    private static int[] aantalLineair(int... perHoeve) {
        // The array is one longer than MAX_HOEVE so that the index equals the hoeve level, and
        // slot 0 stays 0. Exactly ten values are copied: with fewer, arraycopy throws
        // IndexOutOfBoundsException, and extra values are ignored.
        int[] r = new int[MAX_HOEVE + 1];
        System.arraycopy(perHoeve, 0, r, 1, MAX_HOEVE);
        return r;
    }

    /**
     * When true, a quarter turn leaves the breedte and diepte reported by KaartGebouw unchanged.
     */
    public boolean vierkant() {
        return breedte == diepte;
    }

    /** Hoogste level: 3 voor de mammoetwei, anders 10. */
    public int topLevel() {
        return this == MAMMOETWEI ? 3 : 10;
    }

    /** Hoeveel er van dit type mogen staan bij dit hoevelevel. */
    public int maxAantal(int hoeve) {
        // Thanks to clamp, a level of 0 or below reads slot 1 and a level above 10 reads slot 10,
        // so the zero slot is never returned.
        return aantal[clamp(hoeve)];
    }

    /** Hoogste level bij dit hoevelevel; de hoeve zelf mag altijd tot {@link #topLevel()}. */
    public int maxLevel(int hoeve) {
        // Examples: BOSJE at hoeve 4 gives min(10, 4) = 4, MAMMOETWEI at hoeve 10 gives min(3, 10)
        // = 3, and HOEVE gives 10 whatever the hoeve level.
        return this == HOEVE ? topLevel() : Math.min(topLevel(), clamp(hoeve));
    }

    /** Knusheid van een gebouw op dit level; de hoeve telt 10 per level, de rest 2. */
    public int knus(int level) {
        // A level of zero or below gives 0 instead of a negative value; otherwise HOEVE at level 3
        // gives 30 and AKKER at level 3 gives 6.
        if (level <= 0) {
            return 0;
        }
        return (this == HOEVE ? 10 : 2) * level;
    }

    public String naamKey() {
        return "erfenis.kaart.gebouw." + id;
    }

    @Nullable
    public static KaartGebouwType van(String id) {
        // A linear scan over all constants, where the first id match wins; a null or unknown id
        // matches nothing and returns null.
        for (KaartGebouwType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Package-private so that KaartLeven.doel can keep a hoeve target within 1..MAX_HOEVE as well,
     * e.g. 10 + 1 becomes 10.
     */
    static int clamp(int h) {
        return Math.max(1, Math.min(MAX_HOEVE, h));
    }
}

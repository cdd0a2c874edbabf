package nl.qualero.guhs.feature.fabriek;

/**
 * De getallen van de fabriekjes op één plek.
 */
public final class FabriekGetallen {

    /**
     * Only constants; never instantiated.
     */
    private FabriekGetallen() {
    }

    // — de fabriekjes —
    public static final int FABRIEK = 12;
    public static final int SPINMACHINE = 6;
    public static final int VERFBAD = 6;
    public static final int KNUFFELRECYCLER = 6;

    public static final int FABRIEK_TICKS = 10;   // halve seconde
    public static final int SPIN_TICKS = 30;
    public static final int VERF_TICKS = 20;
    public static final int RECYCLE_TICKS = 20;

    /**
     * Spinning 4 pluis at 2 per wool gives 2 wool, as the Spinmachine test checks.
     */
    public static final int PLUIS_PER_WOL = 2;

    // — de Scheerstal —
    public static final int SCHEERSTAL_STRAAL = 6;
    public static final int SCHEERSTAL_TICKS = 100; // vijf seconden
    public static final int KOPPEL_BEREIK = 16;
    public static final int KOPPEL_TIJD = 600; // een halve minuut

    // — pluis —
    public static final int PLUIS_WOL = 2;
    public static final int PLUIS_TAPIJT = 1;
    public static final int PLUIS_KNUFFEL = 4;
    public static final int PLUIS_KLEDING = 3;
    public static final int PLUIS_KUSSEN = 3;

    /** Zoveel stuks per keer. */
    public static final int FABRIEK_PER_KEER = 4;

    // — de Kleurmolen —
    public static final int KLEURMOLEN = 8;
    public static final int MOLEN_TICKS = 20;

    /** Bonus bij het malen. */
    public static final int MOLEN_BONUS = 1;

    // — de Regenboogpers —
    public static final int REGENBOOGPERS = 20;
    public static final int PERS_TICKS = 20;
    /** Saus per keer persen. Een emmer = 1000, dus 10 persjes per emmer. */
    public static final int PERS_SAUS = 100;
    /**
     * Two dyes per press; a full tank of 4000 is enough for 40 presses of 100 saus.
     */
    public static final int PERS_KLEURSTOF = 2;
    /** Vier emmers. */
    public static final int PERS_TANK = 4 * 1000;
    /**
     * 500 is half of the 1000 in one bucket.
     */
    public static final int PERS_SLURP = 500;
}

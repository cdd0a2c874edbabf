package nl.qualero.guhs.feature.centrale;

/**
 * De getallen van de Megaknuffelcentrale op één plek.
 */
public final class CentraleGetallen {

    /** Zoveel guhs passen in de centrale. */
    public static final int MAX_GUHS = 16;
    /** Basis-vadsopbrengst per guh. */
    public static final int PER_GUH = 22;
    /** Een hongerige guh geeft slechts dit deel. */
    public static final int HONGER_PROCENT = 25;
    /** Een gevoerde guh zonder verse dekens geeft dit deel. */
    public static final int GEEN_DEKENS_PROCENT = 75;

    /**
     * With the percentages above, the yield is 352 with full care, 264 when fed with stale
     * blankets and 88 when hungry.
     */
    public static final int VOER_SECONDEN = 120;
    public static final int PORTIE_KNABBEL = 1;
    public static final int PORTIE_BROODJE = 4;
    /** Zo lang blijven de dekens vers, in ticks. */
    public static final int DEKENS_TICKS = 24000;

    public static final int PORTIE_BLOK = 9;
    public static final int BAKJE_MAX = 64;

    private CentraleGetallen() {}
}

package nl.qualero.guhs.feature.koepel;

/** ALLE getallen van de KOEPEL op een rij, om te balanceren. */
public final class KoepelGetallen {

    public static final int MEGA_OVEN = 24;

    public static final int WEERSTATION = 16;

    public static final int STERRENKOEPEL = 6;

    public static final int DRAAIMOLEN = 10;

    public static final int WOLKENVANGER = 12;

    // ---- cadans: een seconde is twintig ticks ----
    /** De oven werkt een recept af in tien seconden. */
    public static final int BAK_TICKS = 200;
    /**
     * Must stay above 100, because the weerstation gametest probes 100 blocks from the vadser.
     */
    public static final int WEERSTATION_STRAAL = 150;
    public static final int WEERSTATION_BEREIK = 16;
    /**
     * 600 ticks is thirty seconds.
     */
    public static final int WEERSTATION_KNABBEL_TICKS = 600;

    // ---- de sterrenkoepel ----
    public static final int STERRENBEELDEN = 12;
    /** Zoveel knabbels kost elk sterrenbeeld. */
    public static final int KNABBELS_PER_NIVEAU = 576;
    /**
     * 12,000 ticks is ten minutes; MOLEN_BLIJ_TICKS is the same length.
     */
    public static final int STERRENKOEPEL_BONUS_TICKS = 12_000;

    public static final int RIT_TICKS = 600;
    public static final int MOLEN_BEREIK = 8;
    public static final int MOLEN_BLIJ_TICKS = 12_000;

    /** De wolkenvanger vist LANGZAAM, maar HOGER is SNELLER: tussen y 64 en 192 gaat 't
     * van 30 seconden naar zes. */
    public static final int VANGER_TRAAG = 600;
    public static final int VANGER_SNEL = 120;
    public static final int VANGER_LAAG_Y = 64;
    public static final int VANGER_HOOG_Y = 192;

    /** Knabbels die de sterrenkoepel tot en met dit niveau kost. */
    public static long kostVoor(int niveau) {
        // Widened to long before multiplying, so a large level can't overflow int. A full sky is
        // kostVoor(12) = 6912.
        return (long) KNABBELS_PER_NIVEAU * niveau;
    }

    // lineair tussen de lage en de hoge y, daarbuiten vast
    public static int vangTicks(int y) {
        if (y <= VANGER_LAAG_Y) return VANGER_TRAAG;
        if (y >= VANGER_HOOG_Y) return VANGER_SNEL;
        // The span is 128 blocks, so y 128 gives f = 0.5 and 360 ticks.
        double f = (double) (y - VANGER_LAAG_Y) / (VANGER_HOOG_Y - VANGER_LAAG_Y);
        return (int) Math.round(VANGER_TRAAG + (VANGER_SNEL - VANGER_TRAAG) * f);
    }

    private KoepelGetallen() {
    }
}

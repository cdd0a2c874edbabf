package nl.qualero.guhs.feature.kaaskas;

/**
 * Alle getallen van de kaaskas op één plek.
 */
public final class KaaskasGetallen {

    /**
     * Constants only. Tests compute their expected values from these (such as TANK / 2 -
     * SAUS_PER_DUW), so changing one also changes what the tests expect.
     */
    private KaaskasGetallen() {}

    public static final int VRAAG = 12;
    /** De tank, in mB. */
    public static final int TANK = 4_000;
    /** Elke zoveel ticks probeert hij iets te duwen. */
    public static final int DUW_TICKS = 25;
    /** Zoveel kaassaus kost één duw. */
    public static final int SAUS_PER_DUW = 5;
    public static final int STRAAL = 4;
    public static final int ONDER = 2;
    public static final int BOVEN = 2;
    public static final int SCAN_TICKS = 100;

    /** Zoveel rijpe gewassen plukt de kassier per keer. */
    public static final int KASSIER_PER_KEER = 24;

    /** Snelheid van de band, in blokken per tick. */
    public static final double BAND_SNELHEID = 0.08;
}

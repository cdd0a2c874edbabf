/*
 * Holds the Trap 5 numbers as compile-time constants for the machine classes; Ontvanger squares
 * ZENDER_BEREIK for its distance check, and Poortbuis paces its steps with POORTBUIS_TIK and
 * POORTBUIS_STAPEL.
 */
package nl.qualero.guhs.feature.einde2.trap5;

/**
 * De getallen van Einde 2 Trap 5, op één plek.
 */
public final class T5Getallen {

    private T5Getallen() {}

    public static final int ZENDER = 4;
    public static final int TERMINAL = 6;
    public static final int BESTELBALIE = 8;
    public static final int POORTBUIS = 6;
    public static final int LUCHTBLAZER = 8;
    public static final int WATERDRAGER = 6;
    public static final int KORSTDUWER = 10;
    public static final int VUURKORF = 12;
    public static final int ENDERGUHRAD = 50;
    public static final int KOMEETKERN = 500;

    /** Bereik van de zender, in blokken. */
    public static final int ZENDER_BEREIK = 32;
    public static final int ZENDER_MAX = 8;
    public static final int BALIE_BEREIK = 12;
    /**
     * At 20 game ticks per second, 2400 ticks make 120 seconds.
     */
    public static final int BALIE_GEDULD = 2400; // 2 minuten
    public static final int BALIE_MAX_KEER = 512;
    /** Poortbuis: ticks tussen twee stappen, en items per stap. */
    public static final int POORTBUIS_TIK = 8;
    /**
     * Poortbuis uses this both as the most items sent to the partner per step and as the most
     * pushed from the output slot into the facing container per step.
     */
    public static final int POORTBUIS_STAPEL = 8;
    public static final int THUIS_BASIS = 200;
    public static final int THUIS_PER_POORT = 50;
    public static final long THUIS_BATTERIJ = 4000L;
    public static final int THUIS_LIJN = 12;
    public static final int BLAZER_BEREIK = 8;
    public static final int DRAGER_BEREIK = 4;
    public static final int DUWER_MAX = 6;
    public static final int DUWER_TIK = 30;
    public static final int KORF_BEREIK = 3;
    public static final int KORF_BAK = 100;
    public static final int DEUR_AFSTAND = 7;
    public static final double SCHERF_AFSTAND = 2.5;
}

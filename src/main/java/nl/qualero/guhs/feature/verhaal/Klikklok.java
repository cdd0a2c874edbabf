package nl.qualero.guhs.feature.verhaal;

import java.util.Arrays;

/**
 * Klok voor een verhaalscène: telt tikken en pauzeert op de opgegeven momenten tot de
 * speler klikt. Mag de scène overgeslagen worden, dan slaat {@link #HOUD_TICKS} tikken
 * de toets ingedrukt houden alles over.
 */
public final class Klikklok {
    /** Tikken dat de toets ingedrukt moet blijven voor de scène wordt overgeslagen. */
    public static final int HOUD_TICKS = 30;
    /**
     * Positive, unique and in ascending order; volgende is the index of the next pause not yet
     * handled.
     */
    private final int[] pauzes;
    private final boolean magOverslaan;
    private int t;
    private int volgende;
    private int houd;
    private boolean wacht;
    private boolean overgeslagen;

    public enum Stap { LOOPT, WACHT, VERDER, OVERGESLAGEN }

    /** Pauzes: tikmomenten waarop de klok wacht; niet-positieve en dubbele worden genegeerd. */
    public Klikklok(int[] pauzes, boolean magOverslaan) {
        this.pauzes = Arrays.stream(pauzes).filter(p -> p > 0).distinct().sorted().toArray();
        this.magOverslaan = magOverslaan;
    }

    /** Eén tik. `klik` = speler klikte (gaat verder na een pauze);
     *  `ingedrukt` = overslaan-toets gehouden (loslaten reset). */
    public Stap tik(boolean klik, boolean ingedrukt) {
        if (overgeslagen) return Stap.OVERGESLAGEN;
        // Holding must last 30 ticks in a row. One tick released, or skipping not allowed, resets
        // the count to 0.
        if (!magOverslaan || !ingedrukt) {
            houd = 0;
        } else if (++houd >= HOUD_TICKS) {
            overgeslagen = true;
            wacht = false;
            return Stap.OVERGESLAGEN;
        }
        // While waiting, t does not advance. A click leaves the pause and moves one tick on in the
        // same call.
        if (wacht) {
            if (!klik) return Stap.WACHT;
            wacht = false;
            volgende++;
            loop();
            return Stap.VERDER;
        }
        loop();
        return Stap.LOOPT;
    }

    private void loop() {
        t++;
        while (volgende < pauzes.length && pauzes[volgende] < t) volgende++;
        if (volgende < pauzes.length && pauzes[volgende] == t) wacht = true;
    }

    public int tijd() { return t; }

    public boolean wacht() { return wacht; }

    /** Voortgang van het ingedrukt houden, 0..1; 0 als overslaan niet mag. */
    public float houdVoortgang() { return magOverslaan ? Math.min(1f, houd / (float) HOUD_TICKS) : 0f; }

    /** Of de scène overgeslagen mag worden. */
    public boolean magOverslaan() { return magOverslaan; }

    /** Of de scène is overgeslagen. */
    public boolean overgeslagen() { return overgeslagen; }

    /**
     * Callers get a copy, so the sorted array cannot be changed from outside.
     */
    public int[] pauzes() { return pauzes.clone(); }
}

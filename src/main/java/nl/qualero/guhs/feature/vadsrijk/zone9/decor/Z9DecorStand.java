package nl.qualero.guhs.feature.vadsrijk.zone9.decor;

import java.util.Arrays;
import java.util.function.IntPredicate;

import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;

/**
 * De tijdstand van het decor van zone 9: welke slotregels er zijn, en sinds welke
 * tik elk deel speelt. {@link #NOOIT} betekent nog niet begonnen, {@link #ALLANG}
 * al lang klaar.
 */
public final class Z9DecorStand {

    /**
     * NOOIT is 2^61 - 1 and ALLANG is -2^61. Both lie far outside any tick count, and nu - start
     * cannot overflow. NOOIT - 1 is a third marker, so "not started" checks use >= NOOIT - 1.
     */
    private static final long NOOIT = 2305843009213693951L;
    private static final long ALLANG = -2305843009213693952L;

    /** Duur van het openvouwen van een slot, in tikken. */
    public static final int VLEUGEL = 40;
    /** Tikken na het begin van een slot voordat de letters komen. */
    public static final int LETTERS_NA = 46;
    /**
     * Durations in ticks of the fan and of the dog-ear flap.
     */
    public static final int WAAIER = 70;
    public static final int EZELSOOR = 110;
    /** Letters die er per tik bij komen. */
    public static final int LETTERS_PER_TIK = 1;

    /**
     * Tick counter. Only tik advances it, and begin() does not reset it.
     */
    private long nu;
    /** De huidige stand: bit 0 tot 12 de slotregels, bit 13 het ezelsoor, bit 16 het vierde deel. */
    private int bits;

    /**
     * De eerste stand na {@link #begin()} speelt niet af: alles staat meteen klaar.
     */
    private boolean eerste = true;
    private long eersteTot = NOOIT;
    /**
     * Slots die pas beginnen als de speler dichtbij is.
     */
    private final boolean[] wacht = new boolean[13];

    /**
     * Start tick per slot line, or one of the markers.
     */
    private final long[] slot = new long[13];
    /** Begin van waaier en tekst; {@code NOOIT - 1} wacht tot alle slots hun letters tonen. */
    private long alle = NOOIT;
    /** Begin van het ezelsoor. */
    private long ezel = NOOIT;
    /** Begin van het vierde deel. */
    private long vierde = NOOIT;

    public Z9DecorStand() {
        Arrays.fill(slot, NOOIT);
    }

    public void begin() {
        bits = 0;
        eerste = true;
        // Tot 100 tikken na begin geldt de volgende stand nog als de eerste.
        eersteTot = nu + 100;
        Arrays.fill(wacht, false);
        Arrays.fill(slot, NOOIT);
        alle = NOOIT;
        ezel = NOOIT;
        vierde = NOOIT;
    }

    /**
     * Neemt een nieuwe stand over. Er speelt alleen iets af als er hooguit één
     * slotregel bijkomt en er geen afgaat; anders staat alles meteen klaar.
     */
    public void zet(int nieuw) {
        // Example: bits 0b011 and nieuw 0b110 give erbij 0b100 and eraf 0b001.
        int erbij = nieuw & ~bits;
        int eraf = bits & ~nieuw;
        // Mask 8191 covers bits 0 to 12, the thirteen slot lines.
        int regels = (1 << 13) - 1;
        // Animation plays only after the first stand, with at most one line added and none
        // removed. Anything else jumps straight to the finished state.
        boolean speel = !eerste && Integer.bitCount(erbij & regels) <= 1 && (eraf & regels) == 0;
        for (int i = 0; i < 13; i++) {
            if ((erbij >> i & 1) != 0) {
                // A playing slot waits in wacht until tik sees the player close by. A non-playing
                // slot counts as long finished.
                slot[i] = speel ? NOOIT : ALLANG;
                wacht[i] = speel;
            } else if ((eraf >> i & 1) != 0) {
                slot[i] = NOOIT;
                wacht[i] = false;
            }
        }
        boolean had = (bits & regels) == regels;
        boolean heeft = (nieuw & regels) == regels;
        if (!heeft) alle = NOOIT;
        else if (!had) alle = speel ? NOOIT - 1 : ALLANG;
        ezel = kies(ezel, erbij, eraf, 13, speel);
        vierde = kies(vierde, erbij, eraf, 16, speel);
        // This overrides kies: without all thirteen lines the dog-ear is reset. If all thirteen
        // arrive together with bit 13, it counts as done.
        if (!heeft) ezel = NOOIT;
        else if (!had && (nieuw >> 13 & 1) != 0) ezel = ALLANG;
        bits = nieuw;
        eerste = false;
    }

    /** Nieuwe begintijd voor één bit: weg als het afgaat, start als het bijkomt en nog niet liep. */
    private long kies(long oud, int erbij, int eraf, int bit, boolean speel) {
        if ((eraf >> bit & 1) != 0) return NOOIT;
        // A part that is already running keeps its start tick.
        if ((erbij >> bit & 1) != 0 && oud >= NOOIT - 1) return speel ? nu : ALLANG;
        return oud;
    }

    /**
     * Eén tik verder. Start hooguit één wachtend slot waar de speler dichtbij is.
     *
     * @return het slot dat deze tik begon, of -1.
     */
    public int tik(IntPredicate dichtbij) {
        nu++;
        // Even without a zet, the first-stand window ends 100 ticks after begin().
        if (eerste && nu > eersteTot) eerste = false;
        int begin = -1;
        // Stops at the first match, so at most one slot starts per tick, lowest index first.
        for (int i = 0; i < 13 && begin < 0; i++) {
            if (wacht[i] && dichtbij.test(i)) {
                wacht[i] = false;
                slot[i] = nu;
                begin = i;
            }
        }
        // Waaier en tekst beginnen pas als alle slots hun letters tonen.
        if (alle == NOOIT - 1) {
            boolean klaar = true;
            // ALLANG passes and NOOIT fails. Example: a slot started at tick 100 passes from nu =
            // 146 onward.
            for (long s : slot) klaar &= s <= nu - LETTERS_NA;
            if (klaar) alle = nu;
        }
        return begin;
    }

    /** Speelt een deel opnieuw af. Geeft of dat kon. */
    public boolean speel(String wat) {
        if (wat.startsWith("slot_")) {
            int i = Z9Ids.SPROOKJES.indexOf(wat.substring(5));
            // Only a slot line that is currently set can be replayed.
            if (i < 0 || (bits >> i & 1) == 0) return false;
            wacht[i] = false;
            slot[i] = nu;
            return true;
        }
        if (wat.equals("alle") && alle13()) {
            alle = nu;
            return true;
        }
        if (wat.equals("ezelsoor") && alle13()) {
            ezel = nu;
            return true;
        }
        return false;
    }

    public boolean alle13() {
        return Integer.bitCount(bits & ((1 << 13) - 1)) == 13;
    }

    /**
     * Voortgang van het openvouwen van slot {@code i}, van 0 tot 1.
     */
    public float vleugel(int i, float na, float pt) {
        return deel(slot[i], nu, pt, na, VLEUGEL);
    }

    public float sinds(int i, float pt) {
        // Returns -1 when not started, 1e6 when long finished, and otherwise the elapsed ticks
        // plus the partial tick.
        return slot[i] >= NOOIT - 1 ? -1 : slot[i] <= ALLANG ? 1e6F : nu - slot[i] + pt;
    }

    /**
     * Hoeveel van de {@code n} letters van slot {@code i} al zichtbaar zijn.
     */
    public int letters(int i, int n) {
        float s = sinds(i, 0);
        // Example: n = 10 and s = 50 give (50 - 46) * 1 = 4 letters; s = -1 gives 0.
        return s < LETTERS_NA ? 0 : (int) Math.min(n, (s - LETTERS_NA) * LETTERS_PER_TIK);
    }

    /** Voortgang van waaier en tekst. */
    public float waaier(float na, float pt) {
        return deel(alle, nu, pt, na, WAAIER);
    }

    /** Voortgang van het ezelsoor; 0 zolang niet alle dertien er zijn. */
    public float ezelsoor(float pt) {
        return alle13() ? deel(ezel, nu, pt, 0, EZELSOOR) : 0;
    }

    /**
     * Voortgang van het woord op het ezelsoor, dat na de klep komt.
     */
    public float woord(float pt) {
        // The word starts 115 ticks after the dog-ear, 5 ticks after its 110-tick flap ends, and
        // runs for 60 ticks.
        return alle13() ? deel(ezel, nu, pt, 115, 60) : 0;
    }

    /**
     * 1 zolang het vierde deel niet speelt, daarna aflopend naar 0.
     */
    public float beschuit(float pt) {
        return 1 - deel(vierde, nu, pt, 0, 30);
    }

    /**
     * Example: start 100, nu 120, pt 0.5, wacht 0 and duur 40 give 20.5 / 40 = 0.5125.
     */
    private static float deel(long start, long nu, float pt, float wacht, float duur) {
        if (start >= NOOIT - 1) return 0;
        if (start <= ALLANG) return 1;
        return Math.clamp((nu - start + pt - wacht) / duur, 0, 1);
    }

}

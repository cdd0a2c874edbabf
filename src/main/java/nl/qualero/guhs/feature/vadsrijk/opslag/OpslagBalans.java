package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

/** De <b>opslag-balansknoppen</b>: per sleutel een standaard, minimum en maximum. Overschreven waarden
 *  worden tussen min en max geklemd. */
public final class OpslagBalans {

    /**
     * Insertion order fixes the order of SLEUTELS. The map is filled only in the static block
     * below.
     */
    private static final Map<String, double[]> KNOPPEN = new LinkedHashMap<>(); // sleutel → standaard, min, max
    /** Alle sleutels, in vaste volgorde. */
    public static final List<String> SLEUTELS;
    static {
        knop("max_koopbaar", 1, 0, 10);
        knop("knapzak_basis", 2500, 0, 1_000_000_000_000d);
        knop("knapzak_factor", 4, 1, 100);
        knop("bank_basis", 1000, 0, 1_000_000_000_000d);
        knop("bank_factor", 4, 1, 100);
        SLEUTELS = List.copyOf(KNOPPEN.keySet());
    }

    /**
     * Only overrides are stored here. Keys without an override fall back to the standard value.
     */
    private static final Map<String, Double> WAARDEN = new ConcurrentHashMap<>();

    private OpslagBalans() {}

    private static void knop(String k, double standaard, double min, double max) {
        KNOPPEN.put(k, new double[]{standaard, min, max});
    }

    /** Standaardwaarde van een sleutel (1 voor onbekende sleutels). */
    public static double standaard(String k) { double[] d = KNOPPEN.get(k); return d == null ? 1 : d[0]; }

    /** De overschreven waarde, of anders de standaard. */
    public static double get(String k) { Double v = WAARDEN.get(k); return v != null ? v : standaard(k); }

    /** Zet de waarde van een sleutel, geklemd tussen min en max; onbekende sleutels worden genegeerd. */
    public static void zet(String k, double v) {
        double[] d = KNOPPEN.get(k);
        // Clamped to [min, max]. For example, max_koopbaar set to 15 becomes 10, and -3 becomes 0.
        if (d != null) WAARDEN.put(k, Math.max(d[1], Math.min(d[2], v)));
    }

    /** Zet alle sleutels uit een bron. **/
    public static void zet(ToDoubleFunction<String> bron) {
        // Every known key is overwritten, so the source must supply a value for each.
        for (String k : SLEUTELS) zet(k, bron.applyAsDouble(k));
    }

    /** Terug naar alle standaardwaarden. */
    public static void standaardAlles() { WAARDEN.clear(); }

    // ---------- effecten ----------

    /** De afgeronde waarde van {@code max_koopbaar}. */
    public static int maxKoopbaar() { return (int) Math.round(get("max_koopbaar")); }

    /** Prijs als je er al {@code bezittingen} hebt: basis × factor^bezittingen, begrensd op Long.MAX_VALUE / 2. */
    public static long prijs(String opslag, int bezittingen) {
        // The key names come from the prefix: "knapzak" reads knapzak_basis and knapzak_factor. An
        // unknown prefix falls back to 1 for both.
        double basis = get(opslag + "_basis"), factor = get(opslag + "_factor");
        // Negative counts count as 0. For example, the knapzak price with 2 owned is 2500 × 4² =
        // 40000.
        double p = basis * Math.pow(factor, Math.max(0, bezittingen));
        // The cap is applied before rounding, so huge values and infinity become Long.MAX_VALUE /
        // 2.
        return p >= Long.MAX_VALUE / 2 ? Long.MAX_VALUE / 2 : Math.round(p);
    }

    public static long knapzakPrijs(int zakken) { return prijs("knapzak", zakken); }

    public static long bankPrijs(int kluizen) { return prijs("bank", kluizen); }
}

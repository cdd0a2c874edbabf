package nl.qualero.guhs.feature.vadsrijk.tapijt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.nbt.CompoundTag;

/**
 * De afstembare knoppen van de tapijtvlucht: elke knop heeft een standaardwaarde en een
 * onder- en bovengrens. Gezette waarden worden binnen die grenzen geklemd; elke wijziging
 * verhoogt de versie.
 */
public final class TapijtBalans {
    private TapijtBalans() {}

    /** De knop-tabel: sleutel → {standaard, min, max}. */
    private static final Map<String, double[]> KNOPPEN = new LinkedHashMap<>();

    private static void knop(String sleutel, double standaard, double min, double max) {
        KNOPPEN.put(sleutel, new double[]{standaard, min, max});
    }

    static {
        knop("topfactor",       2.1,  0.5, 5.0);
        knop("versnelling",     0.07, 0.005, 0.5);
        knop("uitglijden",      0.984, 0.8, 0.999);
        knop("remmen",          0.04, 0.005, 0.5);
        knop("achteruit",       0.25, 0.0, 1.0);
        knop("zijwaarts",       0.4,  0.0, 1.0);
        knop("grip",            0.045, 0.0, 1.0);
        knop("grip_glijden",    0.012, 0.0, 1.0);
        // Draaien.
        knop("draai_volg",      0.2,  0.01, 1.0);
        knop("draai_max",       5.0,  0.5, 30.0);
        // Zweven.
        knop("zweefhoogte",     1.25, 0.3, 3.0);
        knop("veer",            0.22, 0.02, 1.0);
        knop("omhoog_max",      0.42, 0.05, 1.5);
        knop("omhoog_acc",      0.09, 0.01, 1.0);
        knop("zwaarte",         0.035, 0.005, 0.2);
        knop("val_max",         0.14, 0.02, 1.0);
        // Hop.
        knop("hop_max",         1.5,  0.0, 4.0);
        knop("hop_kracht",      1.0,  0.0, 3.0);
        // Kanteling.
        knop("kanteling",        3.5,  -10.0, 10.0);
        knop("kanteling_max",    20.0, 0.0, 45.0);
        knop("server_marge",    1.35, 1.05, 5.0);
        // KNOPPEN keeps insertion order, so SLEUTELS, alsTag and zet(bron) follow the order of the
        // knop() calls above.
        SLEUTELS = List.copyOf(KNOPPEN.keySet());
    }

    /** Alle knop-sleutels in vaste volgorde. */
    public static final List<String> SLEUTELS;

    /** Gezette waarden; knoppen zonder waarde gebruiken hun standaard. */
    private static final Map<String, Double> WAARDEN = new ConcurrentHashMap<>();

    /** Wordt verhoogd bij elke wijziging van een waarde. */
    private static volatile int versie = 1;

    // ── lezen ────────────────────────────────────────────────────────

    /** {@code true} als de knop bestaat. */
    public static boolean bestaat(String sleutel) {
        return KNOPPEN.containsKey(sleutel);
    }

    /** De standaardwaarde van een knop, of 1.0 voor een onbekende knop. */
    public static double standaard(String sleutel) {
        double[] b = KNOPPEN.get(sleutel);
        // An unknown key yields 1.0 here, while zet returns NaN for it.
        return b == null ? 1.0 : b[0];
    }

    /** De gezette waarde van een knop, anders zijn standaard. */
    public static double get(String sleutel) {
        Double w = WAARDEN.get(sleutel);
        return w != null ? w : standaard(sleutel);
    }

    // ── zetten ───────────────────────────────────────────────────────

    /** Zet een knop, geklemd binnen zijn grenzen, en geeft de gezette waarde terug;
     *  {@code NaN} voor een onbekende knop. */
    public static double zet(String sleutel, double waarde) {
        double[] b = KNOPPEN.get(sleutel);
        if (b == null) return Double.NaN;
        // Clamped to [min, max], e.g. draai_max 50 is stored as 30. A NaN input passes through
        // Math.min/max unchanged.
        double geklemd = Math.max(b[1], Math.min(b[2], waarde));
        Double vorig = WAARDEN.put(sleutel, geklemd);
        // The version rises only when the stored value actually changes, so setting the same value
        // twice does not resend.
        if (vorig == null || vorig != geklemd) versie++;
        return geklemd;
    }

    /** Zet elke bekende knop op de waarde die de bron voor zijn sleutel geeft. */
    public static void zet(java.util.function.ToDoubleFunction<String> bron) {
        // The source is asked once for every known key, and each result is clamped.
        for (String s : SLEUTELS) zet(s, bron.applyAsDouble(s));
    }

    /** Zet alle knoppen terug op hun standaard. */
    public static void standaardAlles() {
        WAARDEN.clear();
        // Always raises the version, even when nothing was set.
        versie++;
    }

    /** De huidige versie van de waarden. */
    public static int versie() {
        return versie;
    }

    // ── bewaren ──────────────────────────────────────────────────────

    /** Alle huidige waarden als tag. */
    public static CompoundTag alsTag() {
        CompoundTag t = new CompoundTag();
        // Writes every key, including those still at their default.
        for (String s : SLEUTELS) t.putDouble(s, get(s));
        return t;
    }

    /** Zet elke knop die in de tag staat (geklemd via {@link #zet(String, double)}). */
    public static void vanTag(CompoundTag tag) {
        for (String s : SLEUTELS) {
            // Keys missing from the tag keep their current value; keys not in SLEUTELS are
            // ignored.
            tag.getDouble(s).ifPresent(d -> zet(s, d));
        }
    }

    /** De huidige waarden van alle knoppen. */
    public static Knoppen nu() {
        // The arguments are positional and must follow the component order of Knoppen exactly.
        return new Knoppen(
                get("topfactor"), get("versnelling"), get("uitglijden"), get("remmen"), get("achteruit"),
                get("zijwaarts"), get("grip"), get("grip_glijden"),
                get("draai_volg"), get("draai_max"),
                get("zweefhoogte"), get("veer"), get("omhoog_max"), get("omhoog_acc"), get("zwaarte"),
                get("val_max"), get("hop_max"), get("hop_kracht"),
                get("kanteling"), get("kanteling_max"), get("server_marge"));
    }

    /** De fabrieksinstelling. */
    public static Knoppen standaardKnoppen() {
        return new Knoppen(
                standaard("topfactor"), standaard("versnelling"), standaard("uitglijden"), standaard("remmen"),
                standaard("achteruit"), standaard("zijwaarts"), standaard("grip"), standaard("grip_glijden"),
                standaard("draai_volg"), standaard("draai_max"),
                standaard("zweefhoogte"), standaard("veer"), standaard("omhoog_max"), standaard("omhoog_acc"),
                standaard("zwaarte"), standaard("val_max"), standaard("hop_max"), standaard("hop_kracht"),
                standaard("kanteling"), standaard("kanteling_max"),
                standaard("server_marge"));
    }

    /** Alle knopwaarden tegelijk. */
    public record Knoppen(double topfactor, double versnelling, double uitglijden, double remmen,
            double achteruit, double zijwaarts, double grip, double gripGlijden, double draaiVolg,
            double draaiMax, double zweefhoogte, double veer, double omhoogMax, double omhoogAcc,
            double zwaarte, double valMax, double hopMax, double hopKracht,
            double kanteling, double kantelingMax, double serverMarge) {}
}

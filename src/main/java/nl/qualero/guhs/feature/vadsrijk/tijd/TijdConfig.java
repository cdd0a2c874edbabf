package nl.qualero.guhs.feature.vadsrijk.tijd;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Dag/nacht-instellingen voor het Vadsrijk:
 * <ul>
 *   <li><b>cyclus_minuten</b> — echte minuten voor een hele dag+nacht-cyclus (1–240, vanille 20).</li>
 *   <li><b>dag_deel</b> — het aandeel van de cyclus dat dag is (0,3–0,9, standaard 0,667).</li>
 * </ul>
 * {@code /guhs vadsrijk tijd herlaad} leest een handmatige bestandswijziging opnieuw in.
 */
public final class TijdConfig {
    /** Bestandsnaam in de config-map. */
    public static final String BESTAND = "guhs-vadsrijk-tijd.properties";

    /** Standaard echte minuten voor een volledige dag+nacht-cyclus (= vanille 20). */
    public static final double STANDAARD_CYCLUS = 20.0;
    /**
     * These bounds also serve as the argument limits of the cyclus command.
     */
    public static final double MIN_CYCLUS = 1.0;
    public static final double MAX_CYCLUS = 240.0;

    /** Standaard dag-aandeel van de cyclus, en de grenzen. */
    public static final double STANDAARD_DAG = 0.667;
    public static final double MIN_DAG      = 0.3;
    public static final double MAX_DAG      = 0.9;

    private static double cyclus = STANDAARD_CYCLUS;
    private static double dagDeel = STANDAARD_DAG;
    /**
     * Enables lazy loading on the first getter call. Both lees and zet set it, so a later getter
     * never overwrites live values with the file.
     */
    private static boolean gelezen;

    private TijdConfig() {}

    /** De echte minuten voor een hele dag+nacht-cyclus. */
    public static double cyclus() {
        if (!gelezen) lees();
        return cyclus;
    }

    /** Het dag-aandeel (0,3–0,9). */
    public static double dagDeel() {
        if (!gelezen) lees();
        return dagDeel;
    }

    /** Klem de cyclus-lengte in [{@link #MIN_CYCLUS}, {@link #MAX_CYCLUS}]. */
    static double klemCyclus(double c) { return Double.isNaN(c) ? STANDAARD_CYCLUS : Math.max(MIN_CYCLUS, Math.min(MAX_CYCLUS, c)); }

    /** Klem het dag-aandeel in [{@link #MIN_DAG}, {@link #MAX_DAG}]. */
    static double klemDag(double d) { return Double.isNaN(d) ? STANDAARD_DAG : Math.max(MIN_DAG, Math.min(MAX_DAG, d)); }

    /** Laad de configwaarden van schijf; een ontbrekend bestand wordt met de huidige waarden geschreven. */
    public static void lees() {
        // Set first, so a failed read is not retried on every getter call.
        gelezen = true;
        Path p = FMLPaths.CONFIGDIR.get().resolve(BESTAND);
        // With no file present, the current values (the defaults on first run) are written out and
        // left in effect.
        if (!Files.exists(p)) {
            schrijf();
            return;
        }
        Properties pr = new Properties();
        try (Reader r = Files.newBufferedReader(p)) {
            pr.load(r);
            // A missing or unparseable key takes the default. Out-of-range values are clamped in
            // memory only; the file is not rewritten.
            cyclus = klemCyclus(getal(pr.getProperty("cyclus_minuten"), STANDAARD_CYCLUS));
            dagDeel = klemDag(getal(pr.getProperty("dag_deel"), STANDAARD_DAG));
        } catch (IOException ignored) {
            cyclus = STANDAARD_CYCLUS;
            dagDeel = STANDAARD_DAG;
        }
    }

    /** Lees een getal, ook met een komma als decimaalteken ({@code anders} bij ontbreken of fout). */
    private static double getal(String s, double anders) {
        if (s == null) return anders;
        try {
            // Accepts a decimal comma, so "0,5" becomes 0.5. "1.000,5" becomes "1.000.5", which
            // fails to parse and takes the default.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return anders;
        }
    }

    /** Schrijf het bestand. */
    static void schrijf() {
        Properties pr = new Properties();
        // Written through tekst, so at most three decimals reach the file.
        pr.setProperty("cyclus_minuten", tekst(cyclus));
        pr.setProperty("dag_deel", tekst(dagDeel));
        Path p = FMLPaths.CONFIGDIR.get().resolve(BESTAND);
        try {
            // Write errors are ignored, and the in-memory values stay in effect.
            Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p)) {
                pr.store(w, "Guhs 1.10.1 Het Vadsrijk: day/night of the Vadsrijk dimension only. cyclus_minuten = real minutes of one day+night (1..240, vanilla 20); dag_deel = share that is day (0.3..0.9; 0.667 = 2/3 day, 1/3 dusk+night+dawn). Live: /guhs vadsrijk tijd cyclus <min> | dag <deel> | herlaad");
            }
        } catch (IOException ignored) {}
    }

    /** Zet de waarden live (geklemd) en schrijf ze weg als {@code schrijf} waar is. */
    public static void zet(double nieuweCyclus, double nieuwDagDeel, boolean schrijf) {
        // Marks the config as read, so a later lazy lees cannot replace these live values.
        gelezen = true;
        cyclus = klemCyclus(nieuweCyclus);
        dagDeel = klemDag(nieuwDagDeel);
        if (schrijf) schrijf();
    }

    /** Een getal met hoogstens drie decimalen, zonder nullen achteraan. */
    public static String tekst(double d) {
        // Nullen achteraan weg, en de punt als die dan achteraan staat.
        String s = String.format(Locale.ROOT, "%.3f", d).replaceAll("0+$", "");
        // Examples: 20.0 gives "20.000", then "20.", then "20". 0.5 gives "0.5". 13.3444 rounds to
        // "13.344".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}

package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * Prestatie-voorwaarden. Wat niet expliciet is geregistreerd, wordt afgeleid uit
 * de code: 'rijdiermeester' als minstens één rijdier op 10 staat, 'lv10_*' uit de
 * rijdierkaart, {@code huisdieren_<n>} uit het aantal huisdieren,
 * {@code verkenner_<zone>_<pct>} uit de zone-voortgang, en {@code <groep>_<n>} uit
 * het aantal gezette vlaggen in de kaarten van een groep in {@link #GEHEIM_MAPPEN}.
 */
public final class Prestaties {

    private Prestaties() {}

    private static final Map<String, Predicate<ServerPlayer>> EIGEN = new ConcurrentHashMap<>();

    /** Registreer een eigen voorwaarde voor een prestatie-code. */
    public static void registreer(String code, Predicate<ServerPlayer> test) {
        // A second registration for the same code replaces the first.
        EIGEN.put(code, test);
    }

    /** Telt de gezette vlaggen in alle kaarten van deze groep. */
    public static int geheimen(ServerPlayer p, String groep) {
        int n = 0;
        for (String kaart : GEHEIM_MAPPEN.getOrDefault(groep, List.of())) {
            CompoundTag slot = Questlog.map(p, kaart);
            // Only keys stored as true count; false entries are skipped.
            for (String k : slot.keySet()) if (slot.getBooleanOr(k, false)) n++;
        }
        return n;
    }

    /** Groep van geheimen op de namen van de kaarten die erbij horen. */
    public static final Map<String, List<String>> GEHEIM_MAPPEN = new ConcurrentHashMap<>(Map.of(
            "knuffels", new CopyOnWriteArrayList<>(List.of("knuffels", "z2_knuffels", "z3_knuffels")),
            "schatten", new CopyOnWriteArrayList<>(List.of("schatten", "z2_schatten", "z3_schatten")),
            "aanwijzingen", new CopyOnWriteArrayList<>(List.of("aanwijzingen", "z2_aanwijzingen", "z3_aanwijzingen"))));

    /** Heeft deze held deze baas-soort verslagen? */
    public static boolean baasVerslagen(ServerPlayer speler, String soort) {
        return Spelers.data(speler).gezien.contains("baaskill:" + soort);
    }

    /** Is de prestatie behaald voor deze held? */
    public static boolean gehaald(ServerPlayer speler, String code) {
        // Any RuntimeException means not achieved. For example, "verkenner_" splits into one
        // element, so d[1] throws and the result is false.
        try {
            // A registered predicate wins over every derived rule, even for codes like "lv10_x" or
            // "knuffels_10".
            Predicate<ServerPlayer> eigen = EIGEN.get(code);
            if (eigen != null) return eigen.test(speler);

            // rijdiermeester — minstens één rijdier op 10
            if (code.equals("rijdiermeester")) {
                for (RijdierSoort s : RijdierSoort.values())
                    if (Rijdieren.heeft(speler, s) && Rijdieren.level(speler, s) >= 10) return true;
                return false;
            }

            // lv10_<rijdier>
            if (code.startsWith("lv10_")) {
                RijdierSoort s = RijdierSoort.van(code.substring("lv10_".length()));
                return s != null && Rijdieren.heeft(speler, s) && Rijdieren.level(speler, s) >= 10;
            }

            // Aantal uit het laatste deel na '_' (bv. huisdieren_5, verkenner_<zone>_80, knuffels_10).
            int aantal = getal(code);
            if (code.startsWith("huisdieren_"))
                return Huisdieren.aantal(speler) >= aantal;

            if (code.startsWith("verkenner_")) {
                String[] d = code.split("_");
                // Only the text between the first and second '_' is the zone, so
                // "verkenner_a_b_80" looks up zone "a" and needs 80 percent.
                Voltooiing.ZoneBoek z = Voltooiing.zone(d[1]);
                return z != null && Voltooiing.tel(speler, z).procent() >= aantal;
            }

            // onder > 0 demands a non-empty prefix. "knuffels_10" needs at least 10 set flags in
            // the "knuffels" group.
            int onder = code.lastIndexOf('_');
            if (onder > 0 && GEHEIM_MAPPEN.containsKey(code.substring(0, onder)))
                return geheimen(speler, code.substring(0, onder)) >= aantal;
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Voortgang (stand, doel) voor tel-prestaties; anders {0, 0}. */
    public static int[] voortgang(ServerPlayer speler, String code) {
        int aantal = getal(code);
        int onder = code.lastIndexOf('_');
        // Unlike gehaald, exceptions are not caught here. Group codes are checked before
        // "huisdieren_", and every other code gives {0, 0}.
        if (onder > 0 && GEHEIM_MAPPEN.containsKey(code.substring(0, onder)))
            return new int[] { geheimen(speler, code.substring(0, onder)), aantal };
        if (code.startsWith("huisdieren_"))
            return new int[] { Huisdieren.aantal(speler), aantal };
        return new int[] { 0, 0 };
    }

    /** Neem het getal na de laatste '_' (indien aanwezig), anders 0. */
    private static int getal(String code) {
        int onder = code.lastIndexOf('_');
        // No '_', a non-numeric tail or a number outside int range all give 0, so a count test
        // with that code passes at any count of 0 or more.
        try { return onder < 0 ? 0 : Integer.parseInt(code.substring(onder + 1)); }
        catch (NumberFormatException e) { return 0; }
    }
}

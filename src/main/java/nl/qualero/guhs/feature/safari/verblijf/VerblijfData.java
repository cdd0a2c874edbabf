/*
 * Loads a bundled JSON resource of animal species once, on first use, and serves it as a map from
 * species key to immutable records. alle() guards the load with double-checked locking on a
 * volatile field, so concurrent callers share one parse, and dier() and soorten() both read
 * through it. laad() turns each entry under "soorten" into a Dier with its Eis requirements,
 * filling optional fields with empty lists, an empty string, 0 or false. A missing resource or a
 * read error is logged and yields whatever was parsed so far, and that result stays cached.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public final class VerblijfData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String BESTAND = "/data/guhs/safari/verblijf.json";

    /** Een dier uit het databestand: wat het nodig heeft en hoe het werkt. */
    public record Dier(String soort, String klasse, int prijs, List<String> voer, List<Eis> eisen,
                       List<String> cadeaus, String speeltje, List<String> vrienden, List<String> taken,
                       boolean rijdier, boolean ei, boolean bezorger, int waterNodig, boolean terrarium) {

        /** Houdt dit dier van dat andere dier? */
        public boolean vriend(String ander) {
            // A species is never its own friend, and "*" means every other species. For a lion
            // with vrienden ["*"], vriend("zebra") is true and vriend("leeuw") is false.
            return !ander.equals(soort) && (vrienden.contains("*") || vrienden.contains(ander));
        }

        /** Hoort dit dier bij de klasse "beloning"? */
        public boolean beloning() {
            return klasse.equals("beloning");
        }
    }

    /** Een eis waar het verblijf van een dier aan moet voldoen. */
    public record Eis(String id, String soort, List<String> blokken, String tag, int min) {}

    /**
     * Null until the first alle() call. Volatile, so a thread that sees a non-null map also sees
     * it fully built.
     */
    private static volatile Map<String, Dier> dieren;

    /** Alle dieren uit het databestand, eenmalig geladen. */
    public static Map<String, Dier> alle() {
        // The fast path does one volatile read. The null check is repeated inside the lock because
        // another thread may have finished loading while this one waited.
        Map<String, Dier> d = dieren;
        if (d == null) {
            synchronized (VerblijfData.class) {
                if (dieren == null) dieren = laad();
                d = dieren;
            }
        }
        return d;
    }

    @Nullable
    public static Dier dier(String soort) {
        // Returns null for a key that is not in the file, including when loading failed.
        return alle().get(soort);
    }

    public static Set<String> soorten() {
        // Keys come in file order because laad() fills a LinkedHashMap.
        return alle().keySet();
    }

    private static Map<String, Dier> laad() {
        Map<String, Dier> uit = new LinkedHashMap<>();
        try (InputStream in = VerblijfData.class.getResourceAsStream(BESTAND)) {
            // An empty map is returned here and cached by alle(), so the resource is not looked up
            // again.
            if (in == null) {
                LOGGER.warn("Safari: {} is missing (run tools/features/safari_verblijf.py)", BESTAND);
                return uit;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject soorten = root.getAsJsonObject("soorten");
            for (Map.Entry<String, JsonElement> e : soorten.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                List<Eis> eisen = new ArrayList<>();
                // Every species needs an "eisen" array. If it is absent, the loop throws and
                // loading stops at this species.
                for (JsonElement el : o.getAsJsonArray("eisen")) {
                    JsonObject eo = el.getAsJsonObject();
                    // id, soort and min are required. tag falls back to "" and a missing blokken
                    // array becomes an empty list.
                    eisen.add(new Eis(
                            eo.get("id").getAsString(),
                            eo.get("soort").getAsString(),
                            lijst(eo.getAsJsonArray("blokken")),
                            eo.has("tag") ? eo.get("tag").getAsString() : "",
                            eo.get("min").getAsInt()));
                }
                // The JSON key is both the map key and the record's soort, so dier(k).soort()
                // equals k.
                uit.put(e.getKey(), new Dier(
                        e.getKey(),
                        o.get("klasse").getAsString(),
                        o.get("prijs").getAsInt(),
                        lijst(o.getAsJsonArray("voer")),
                        List.copyOf(eisen),
                        lijst(o.getAsJsonArray("cadeaus")),
                        o.get("speeltje").getAsString(),
                        lijst(o.getAsJsonArray("vrienden")),
                        lijst(o.getAsJsonArray("taken")),
                        bool(o, "rijdier"),
                        bool(o, "ei"),
                        bool(o, "bezorger"),
                        o.has("water_nodig") ? o.get("water_nodig").getAsInt() : 0,
                        bool(o, "terrarium")));
            }
        } catch (Exception ex) {
            // Species put before the failure stay in the returned map.
            LOGGER.error("Safari: can't read {}", BESTAND, ex);
        }
        return uit;
    }

    private static boolean bool(JsonObject o, String k) {
        // An absent key counts as false rather than as an error.
        return o.has(k) && o.get(k).getAsBoolean();
    }

    private static List<String> lijst(@Nullable JsonArray a) {
        List<String> uit = new ArrayList<>();
        if (a != null) a.forEach(x -> uit.add(x.getAsString()));
        // A missing array gives an empty unmodifiable list, so callers never get null.
        return List.copyOf(uit);
    }

    private VerblijfData() {}
}

package nl.qualero.guhs.taal;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.annotation.Nullable;

/** De Nederlandse teksten van de mod (assets/guhs/lang/nl_nl.json), eenmalig gelezen. */
public final class NlTekst {

    private static final String BESTAND = "/assets/guhs/lang/nl_nl.json";
    @Nullable
    private static Map<String, String> teksten;

    private NlTekst() {}

    private static synchronized Map<String, String> teksten() {
        if (teksten == null) {
            Map<String, String> m = new HashMap<>();
            try (InputStream in = NlTekst.class.getResourceAsStream(BESTAND)) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (java.io.IOException | RuntimeException e) {
                // A missing or broken file leaves the map empty: every key then counts as absent.
            }
            teksten = m;
        }
        return teksten;
    }

    /** Is er een Nederlandse tekst voor deze sleutel? */
    public static boolean has(String key) {
        return teksten().containsKey(key);
    }

    /** De Nederlandse tekst van deze sleutel, of de sleutel zelf. */
    public static String get(String key) {
        return teksten().getOrDefault(key, key);
    }
}

/*
 * Reads the mod's Dutch language file from the classpath once and turns translatable chat
 * components into plain Dutch strings. The key-to-text map is loaded lazily on first use. The
 * result, even an empty or partial one, is kept for good and never retried. tekst walks a
 * component recursively, filling translated format strings with their resolved arguments and then
 * appending every sibling.
 */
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

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** De Nederlandse teksten van de mod (assets/guhs/lang/nl_nl.json), eenmalig gelezen. */
public final class NlTekst {

    private static final String BESTAND = "/assets/guhs/lang/nl_nl.json";
    @Nullable
    private static Map<String, String> teksten;

    private NlTekst() {}

    /**
     * synchronized ensures only one caller builds the map, and every caller then sees the finished
     * map.
     */
    private static synchronized Map<String, String> teksten() {
        if (teksten == null) {
            Map<String, String> m = new HashMap<>();
            try (InputStream in = NlTekst.class.getResourceAsStream(BESTAND)) {
                if (in != null) {
                    // A root that is not a JSON object, or a value that is not a string, throws a
                    // RuntimeException that the catch absorbs. Any entries read before the failure
                    // stay in the map.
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

    /** Dit component als Nederlandse platte tekst: vertaalde sleutels ingevuld, met de stukjes erachter. */
    public static String tekst(Component c) {
        StringBuilder b = new StringBuilder();
        if (c.getContents() instanceof TranslatableContents t) {
            // The arguments are cloned so that replacing nested components with strings does not
            // change the original component.
            Object[] args = t.getArgs().clone();
            for (int i = 0; i < args.length; i++) if (args[i] instanceof Component a) args[i] = tekst(a);
            // The component's own fallback is used only when the Dutch file lacks the key.
            // Otherwise get returns the Dutch text, or the bare key if there is neither.
            String vorm = t.getFallback() != null && !has(t.getKey()) ? t.getFallback() : get(t.getKey());
            try {
                // String.format fills %s placeholders with the resolved arguments. A pattern that
                // does not match them is appended unformatted instead of failing.
                b.append(String.format(vorm, args));
            } catch (java.util.IllegalFormatException e) {
                b.append(vorm);
            }
        } else {
            b.append(c.getContents().text());
        }
        // Siblings are rendered after the main contents, each through the same recursion, so their
        // styles are dropped but their text is kept in order.
        for (Component s : c.getSiblings()) b.append(tekst(s));
        return b.toString();
    }
}

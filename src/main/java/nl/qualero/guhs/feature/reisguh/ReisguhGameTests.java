/*
 * Static helper for tests that reads a JSON object from the classpath. Try-with-resources closes
 * the stream whether parsing succeeds or throws.
 */
package nl.qualero.guhs.feature.reisguh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Game tests of the reisguh: here only the reading of the mod's own data files that other tests share. */
public class ReisguhGameTests {

    /**
     * Reads a JSON file from the classpath (an absolute path such as "/data/guhs/..."). A missing
     * resource gives null; an IOException becomes an IllegalStateException.
     */
    public static JsonObject json(String pad) {
        // Class.getResourceAsStream resolves a leading slash from the classpath root. Without one,
        // the path would be relative to this class's package.
        try (var in = ReisguhGameTests.class.getResourceAsStream(pad)) {
            // The top-level value must be a JSON object; getAsJsonObject throws for an array or a
            // primitive.
            return in == null ? null : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // Wrapping the checked exception lets callers use this without a throws clause.
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for Minecraft's Language: only the members that the mod calls.
package net.minecraft.locale;

public class Language {
    private static volatile Language instance;

    private final java.util.Map<String, String> storage;

    protected Language(java.util.Map<String, String> storage) {
        this.storage = storage;
    }

    /** A language that keeps its texts itself (it overrides the lookups). */
    protected Language() {
        this(java.util.Map.of());
    }

    /** The active language: English, read from the mods' own language files on the class path. */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load("en_us"));
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    private static java.util.Map<String, String> load(String code) {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        // Reads English files from two namespaces and keeps each text exactly as written;
        // Minecraft's default language reads only its own file and rewrites %d and %f style format
        // codes to %s.
        for (String ns : java.util.List.of("minecraft", "guhs")) {
            try (java.io.InputStream in = Language.class.getResourceAsStream("/assets/" + ns + "/lang/" + code + ".json")) {
                if (in == null) continue;
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                for (var e : o.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
            } catch (java.io.IOException | RuntimeException e) {
                // A broken file counts as absent.
            }
        }
        return map;
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public java.util.Map<String, String> getLanguageData() {
        return java.util.Collections.unmodifiableMap(storage);
    }

    /** Whether the language is written right to left; the stand-in's English is not. */
    public boolean isDefaultRightToLeft() {
        return false;
    }

    /** The text in display order; left-to-right text stays as it is. */
    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        // Flattens the text into one run with no style, unlike Minecraft, which keeps the style of
        // each part.
        return net.minecraft.util.FormattedCharSequence.forward(text.getString(), net.minecraft.network.chat.Style.EMPTY);
    }
}

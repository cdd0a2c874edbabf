// Stand-in for Minecraft's I18n: only the members that the mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** The client's translations. */
public final class I18n {
    private I18n() {}

    public static boolean exists(String key) { return Language.getInstance().has(key); }

    public static String get(String key, Object... args) {
        String s = Language.getInstance().getOrDefault(key);
        try {
            return String.format(s, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + s;
        }
    }
}

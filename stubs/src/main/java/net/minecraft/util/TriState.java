// Stand-in for Minecraft's TriState: only the members that the mod calls.
package net.minecraft.util;

/** Yes, no, or no opinion (leave it to the default). */
public enum TriState {
    TRUE, FALSE, DEFAULT;

    public boolean isDefault() { return this == DEFAULT; }

    public boolean isTrue() { return this == TRUE; }

    public boolean isFalse() { return this == FALSE; }

    public boolean toBoolean(boolean fallback) {
        return this == DEFAULT ? fallback : this == TRUE;
    }

    public static TriState from(boolean b) { return b ? TRUE : FALSE; }
}

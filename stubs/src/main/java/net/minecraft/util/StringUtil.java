// Stand-in for Minecraft's StringUtil: only the members that the mod calls.
package net.minecraft.util;

public class StringUtil {
    public static boolean isBlank(String s) { return s == null || s.isBlank(); }

    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
}

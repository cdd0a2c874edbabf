// Stand-in for Minecraft's StringUtil: only the members that the mod calls.
package net.minecraft.util;

public class StringUtil {
}

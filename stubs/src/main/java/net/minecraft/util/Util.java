// Stand-in for Minecraft's Util: only the members that the mod calls.
package net.minecraft.util;

public class Util {
}

// Stand-in for Minecraft's ARGB: only the members that the mod calls.
package net.minecraft.util;

public class ARGB {
}

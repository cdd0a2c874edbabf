// Stand-in for Minecraft's ColorRGBA: only the members that the mod calls.
package net.minecraft.util;

public class ColorRGBA {
}

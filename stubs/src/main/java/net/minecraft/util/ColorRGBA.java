// Stand-in for Minecraft's ColorRGBA: only the members that the mod calls.
package net.minecraft.util;

/** A colour as one packed whole number. */
public record ColorRGBA(int rgba) {
}

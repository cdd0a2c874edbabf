// Stand-in for Minecraft's Weighted: only the members that the mod calls.
package net.minecraft.util.random;

/** A value with its weight in a weighted list. */
public record Weighted<T>(T value, int weight) {
}

// Stand-in for Minecraft's Registry: only the members that the mod calls.
package net.minecraft.core;

public interface Registry<T> {
}

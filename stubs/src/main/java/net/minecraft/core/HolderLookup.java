// Stand-in for Minecraft's HolderLookup: only the members that the mod calls.
package net.minecraft.core;

public interface HolderLookup<T> {
}

// Stand-in for Minecraft's HolderGetter: only the members that the mod calls.
package net.minecraft.core;

public interface HolderGetter<T> {
}

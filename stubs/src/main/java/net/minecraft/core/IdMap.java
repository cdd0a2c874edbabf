// Stand-in for Minecraft's IdMap: only the members that the mod calls.
package net.minecraft.core;

public class IdMap<T> {
}

// Stand-in for Minecraft's NonNullList: only the members that the mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}

// Stand-in for Minecraft's DefaultedRegistry: only the members that the mod calls.
package net.minecraft.core;

public class DefaultedRegistry<T> {
}

// Stand-in for Minecraft's TagKey: only the members that the mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}

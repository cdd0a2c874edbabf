// Stand-in for Minecraft's ResourceKey: only the members that the mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}

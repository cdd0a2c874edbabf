// Stand-in for Minecraft's SpyglassItem: only the members that the mod calls.
package net.minecraft.world.item;

public class SpyglassItem {
}

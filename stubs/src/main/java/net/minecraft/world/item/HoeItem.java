// Stand-in for Minecraft's HoeItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HoeItem {
}

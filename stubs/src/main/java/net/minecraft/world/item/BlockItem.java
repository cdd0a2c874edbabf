// Stand-in for Minecraft's BlockItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BlockItem {
}

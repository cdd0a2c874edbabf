// Stand-in for Minecraft's DoubleHighBlockItem: only the members that the mod calls.
package net.minecraft.world.item;

public class DoubleHighBlockItem {
}

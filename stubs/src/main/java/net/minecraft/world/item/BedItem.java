// Stand-in for Minecraft's BedItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BedItem {
}

// Stand-in for Minecraft's PlaceOnWaterBlockItem: only the members that the mod calls.
package net.minecraft.world.item;

public class PlaceOnWaterBlockItem {
}

// Stand-in for Minecraft's CraftingContainer: only the members that the mod calls.
package net.minecraft.world.inventory;

public class CraftingContainer {
}

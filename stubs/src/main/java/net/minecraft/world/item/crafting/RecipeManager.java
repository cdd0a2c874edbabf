// Stand-in for Minecraft's RecipeManager: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}

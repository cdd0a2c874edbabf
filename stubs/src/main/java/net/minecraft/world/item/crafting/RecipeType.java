// Stand-in for Minecraft's RecipeType: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class RecipeType {
}

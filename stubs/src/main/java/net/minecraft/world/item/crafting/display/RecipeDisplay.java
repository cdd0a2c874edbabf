// Stand-in for Minecraft's RecipeDisplay: only the members that the mod calls.
package net.minecraft.world.item.crafting.display;

public class RecipeDisplay {
}

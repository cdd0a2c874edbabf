// Stand-in for Minecraft's ShapedRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}

// Stand-in for Minecraft's ShapelessRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}

// Stand-in for Minecraft's SmithingRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class SmithingRecipe {
}

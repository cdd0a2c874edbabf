// Stand-in for Minecraft's SmithingRecipeInput: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class SmithingRecipeInput {
}

// Stand-in for Minecraft's SmithingRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A recipe of the smithing table: template, base and addition. */
public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
}

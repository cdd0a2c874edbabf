// Stand-in for Minecraft's ShapedRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A crafting recipe whose ingredients lie in a fixed pattern. The stand-in loads no recipes, so none is made here. */
public abstract class ShapedRecipe implements CraftingRecipe {
}

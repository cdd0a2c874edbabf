// Stand-in for Minecraft's RecipeDisplay: only the members that the mod calls.
package net.minecraft.world.item.crafting.display;

/** How the recipe book shows a recipe: here, only its result slot. */
public interface RecipeDisplay {
    SlotDisplay result();
}

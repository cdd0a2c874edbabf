// Stand-in for Minecraft's RecipeInput: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** What goes into a recipe: its items by index. */
public interface RecipeInput {
    net.minecraft.world.item.ItemStack getItem(int index);

    int size();
}

// Stand-in for Minecraft's SingleRecipeInput: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** The input of a one-item recipe (smelting, stonecutting). */
public record SingleRecipeInput(net.minecraft.world.item.ItemStack item) implements RecipeInput {
    @Override
    public net.minecraft.world.item.ItemStack getItem(int index) {
        if (index != 0) throw new IllegalArgumentException("No item for index " + index);
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}

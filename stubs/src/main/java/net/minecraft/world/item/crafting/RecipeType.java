// Stand-in for Minecraft's RecipeType: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A kind of recipe, named by its id. */
public interface RecipeType<T extends Recipe<?>> {
    /**
     * Unregistered here, while Minecraft registers each recipe type.
     */
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<SmithingRecipe> SMITHING = simple("smithing");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}

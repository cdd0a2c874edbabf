// Stand-in for Minecraft's PlacementInfo: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** The ingredients of a recipe, in the order the recipe book places them. */
public record PlacementInfo(java.util.List<Ingredient> ingredients) {
    public static PlacementInfo create(java.util.List<Ingredient> ingredients) {
        return new PlacementInfo(java.util.List.copyOf(ingredients));
    }
}

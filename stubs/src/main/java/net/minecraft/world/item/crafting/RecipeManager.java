// Stand-in for Minecraft's RecipeManager: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** The recipes the server knows, by kind. The stand-in loads no data packs, so it starts with none. */
public class RecipeManager {
    private final java.util.Map<RecipeType<?>, java.util.List<RecipeHolder<?>>> byType = new java.util.HashMap<>();

    /** Every recipe the server knows. */
    public java.util.Collection<RecipeHolder<?>> getRecipes() {
        java.util.List<RecipeHolder<?>> all = new java.util.ArrayList<>();
        for (java.util.List<RecipeHolder<?>> l : byType.values()) all.addAll(l);
        return all;
    }

    /** The recipe with this id. */
    public java.util.Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceKey<Recipe<?>> key) {
        for (RecipeHolder<?> h : getRecipes()) if (h.id().equals(key)) return java.util.Optional.of(h);
        return java.util.Optional.empty();
    }

    /** The first recipe of this kind that the input makes. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> java.util.Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            net.minecraft.world.level.Level level) {
        for (RecipeHolder<?> h : byType.getOrDefault(type, java.util.List.of())) {
            if (((T) h.value()).matches(input, level)) return java.util.Optional.of((RecipeHolder<T>) h);
        }
        return java.util.Optional.empty();
    }
}

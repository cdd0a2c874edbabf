// Stand-in for Minecraft's ShapelessRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A crafting recipe whose ingredients may lie anywhere in the grid. */
public abstract class ShapelessRecipe implements CraftingRecipe {
    protected final Recipe.CommonInfo commonInfo;
    protected final CraftingRecipe.CraftingBookInfo bookInfo;
    private final net.minecraft.world.item.ItemStackTemplate result;
    private final java.util.List<Ingredient> ingredients;

    public ShapelessRecipe(Recipe.CommonInfo commonInfo, CraftingRecipe.CraftingBookInfo bookInfo,
                           net.minecraft.world.item.ItemStackTemplate result, java.util.List<Ingredient> ingredients) {
        this.commonInfo = commonInfo;
        this.bookInfo = bookInfo;
        this.result = result;
        this.ingredients = java.util.List.copyOf(ingredients);
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    /** Each ingredient matched by a different non-empty stack, and no stack left over. */
    @Override
    public boolean matches(CraftingInput input, net.minecraft.world.level.Level level) {
        // Each ingredient in turn claims the first unclaimed stack it fits. So with an "A or B"
        // ingredient listed before an "A only" one, and stacks A then B, the first claims A and
        // the match fails. Minecraft's shapeless matching finds any assignment that works.
        java.util.List<net.minecraft.world.item.ItemStack> left = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack s : input.items()) if (!s.isEmpty()) left.add(s);
        if (left.size() != ingredients.size()) return false;
        for (Ingredient ing : ingredients) {
            if (!left.removeIf(new java.util.function.Predicate<>() {
                boolean done;
                public boolean test(net.minecraft.world.item.ItemStack s) {
                    if (done || !ing.test(s)) return false;
                    return done = true;
                }
            })) return false;
        }
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack assemble(CraftingInput input) {
        return result.create();
    }
}

// Stand-in for Minecraft's SingleItemRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A recipe that turns one input item into a result (stonecutting, smelting). */
public abstract class SingleItemRecipe implements Recipe<SingleRecipeInput> {
    /** What it takes. */
    public abstract Ingredient input();

    @Override
    public boolean matches(SingleRecipeInput in, net.minecraft.world.level.Level level) {
        return input().test(in.item());
    }
}

// Stand-in for Minecraft's Recipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T extends RecipeInput> {
    /** Whether the input makes this recipe. */
    boolean matches(T input, net.minecraft.world.level.Level level);

    /** The result for this input. */
    net.minecraft.world.item.ItemStack assemble(T input);
}

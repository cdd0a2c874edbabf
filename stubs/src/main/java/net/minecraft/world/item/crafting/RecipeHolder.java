// Stand-in for Minecraft's RecipeHolder: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(net.minecraft.resources.ResourceKey<Recipe<?>> id, T value) {
}

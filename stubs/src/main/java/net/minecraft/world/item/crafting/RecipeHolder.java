// Stand-in for Minecraft's RecipeHolder: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}

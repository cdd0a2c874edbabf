// Stand-in for Minecraft's RecipeSerializer: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
}

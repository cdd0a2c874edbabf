// Stand-in for Minecraft's Ingredient: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class Ingredient {
}

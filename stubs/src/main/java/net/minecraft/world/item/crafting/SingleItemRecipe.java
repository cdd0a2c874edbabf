// Stand-in for Minecraft's SingleItemRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class SingleItemRecipe {
}

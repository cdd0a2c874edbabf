// Stand-in for Minecraft's StonecutterRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/**
 * Empty here, unlike the game's stonecutter recipe, which takes one ingredient and gives a result.
 */
public class StonecutterRecipe {
}

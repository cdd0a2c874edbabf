// Stand-in for Minecraft's SingleRecipeInput: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class SingleRecipeInput {
}

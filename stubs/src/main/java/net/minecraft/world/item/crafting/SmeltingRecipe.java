// Stand-in for Minecraft's SmeltingRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public abstract class SmeltingRecipe extends SingleItemRecipe {
    /** The experience that smelting one item gives. */
    public abstract float experience();
}

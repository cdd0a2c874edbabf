// Stand-in for Minecraft's CraftingContainer: only the members that the mod calls.
package net.minecraft.world.inventory;

/** The grid of a crafting menu: a container of width times height slots. */
public interface CraftingContainer extends net.minecraft.world.Container {
    int getWidth();

    int getHeight();

    java.util.List<net.minecraft.world.item.ItemStack> getItems();
}

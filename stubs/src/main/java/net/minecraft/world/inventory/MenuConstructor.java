// Stand-in for Minecraft's MenuConstructor: makes a menu for a player (what a SimpleMenuProvider holds).
package net.minecraft.world.inventory;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player);
}

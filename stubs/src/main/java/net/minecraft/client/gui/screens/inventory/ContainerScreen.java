// Stand-in for Minecraft's ContainerScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory;

/** The screen of a chest menu: its rows of slots above the player's inventory. */
public class ContainerScreen extends AbstractContainerScreen<net.minecraft.world.inventory.ChestMenu> {
    public ContainerScreen(net.minecraft.world.inventory.ChestMenu menu, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.network.chat.Component title) {
        super(menu, inventory, title, 176, 114 + menu.getRowCount() * 18);
    }
}

// Stand-in for Minecraft's InventoryScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}

// Stand-in for Minecraft's ContainerScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen {
}

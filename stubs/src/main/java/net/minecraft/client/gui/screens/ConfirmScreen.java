// Stand-in for Minecraft's ConfirmScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}

// Stand-in for Minecraft's KeyBindsScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsScreen {
}

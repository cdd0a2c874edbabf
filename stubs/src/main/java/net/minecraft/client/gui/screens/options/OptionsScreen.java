// Stand-in for Minecraft's OptionsScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}

// Stand-in for Minecraft's PauseScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

public class PauseScreen {
}

// Stand-in for Minecraft's Screen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
}

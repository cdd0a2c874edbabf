// Stand-in for Minecraft's MenuScreens: only the members that the mod calls.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}

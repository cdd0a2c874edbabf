// Stand-in for Minecraft's AbstractWidget: only the members that the mod calls.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}

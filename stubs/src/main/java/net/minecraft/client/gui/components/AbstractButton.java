// Stand-in for Minecraft's AbstractButton: only the members that the mod calls.
package net.minecraft.client.gui.components;

public class AbstractButton {
}

// Stand-in for Minecraft's MenuAccess: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory;

public interface MenuAccess<T> {
}

// Stand-in for Minecraft's MenuAccess: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory;

/** A screen over a menu. */
public interface MenuAccess<T> {
    T getMenu();
}

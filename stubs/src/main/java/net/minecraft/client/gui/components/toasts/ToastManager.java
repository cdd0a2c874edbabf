// Stand-in for Minecraft's ToastManager: only the members that the mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}

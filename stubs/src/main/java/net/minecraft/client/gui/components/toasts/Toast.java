// Stand-in for Minecraft's Toast: only the members that the mod calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}

// Stand-in for Minecraft's ClientTooltipComponent: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipComponent {
}

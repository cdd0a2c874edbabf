// Stand-in for Minecraft's TooltipComponent: only the members that the mod calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}

// Stand-in for Minecraft's TooltipDisplay: only the members that the mod calls.
package net.minecraft.world.item.component;

public class TooltipDisplay {
    /** Every part of the tooltip shown. */
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();
}

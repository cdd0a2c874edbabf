// Stand-in for Minecraft's TooltipFlag: only the members that the mod calls.
package net.minecraft.world.item;

/**
 * Lacks isAdvanced, unlike Minecraft's.
 */
public interface TooltipFlag {
    /** The plain tooltip, without the advanced lines. */
    TooltipFlag NORMAL = new TooltipFlag() { };
}

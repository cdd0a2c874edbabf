// Stand-in for Minecraft's LiquidSettings: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Whether placed blocks take on the water already there. */
public enum LiquidSettings {
    APPLY_WATERLOGGING, IGNORE_WATERLOGGING
}

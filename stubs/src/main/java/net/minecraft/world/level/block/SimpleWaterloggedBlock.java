// Stand-in for Minecraft's SimpleWaterloggedBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * Empty here; the game's interface brings default fluid pickup and placement.
 */
public interface SimpleWaterloggedBlock {
}

// Stand-in for Minecraft's ScheduledTickAccess: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface ScheduledTickAccess {
    /**
     * Does nothing here; in Minecraft this schedules the tick through the level's block ticks.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) { }

    /** The block ticks that wait; the plain default has none. */
    default net.minecraft.world.ticks.LevelTickAccess<Block> getBlockTicks() { return (pos, block) -> false; }

    default void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) { }
}

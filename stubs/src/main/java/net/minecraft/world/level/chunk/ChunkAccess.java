// Stand-in for Minecraft's ChunkAccess: only the members that the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of blocks, loaded or still being generated. */
public abstract class ChunkAccess implements LevelHeightAccessor {
    public abstract ChunkPos getPos();

    public abstract BlockState getBlockState(BlockPos pos);

    /** Sets a block; gives the state that was there before. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state);

    /** The 16-high sections of the column, from the bottom up. */
    public abstract LevelChunkSection[] getSections();
}

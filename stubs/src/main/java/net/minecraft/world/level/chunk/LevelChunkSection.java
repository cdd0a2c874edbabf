// Stand-in for Minecraft's LevelChunkSection: only the members that the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 part of a chunk: here a view on the level's own blocks from its lowest corner. */
public class LevelChunkSection {
    private final Level level;
    private final int x0, y0, z0;

    public LevelChunkSection(Level level, int x0, int y0, int z0) {
        this.level = level;
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
    }

    /** The block at local x/y/z (0-15). */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x0 + (x & 15), y0 + (y & 15), z0 + (z & 15)));
    }

    /** Whether any block in the section passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
            if (test.test(getBlockState(x, y, z))) return true;
        return false;
    }

    /** Puts a state at local x/y/z (0-15) straight in, and gives the one that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockPos p = new BlockPos(x0 + (x & 15), y0 + (y & 15), z0 + (z & 15));
        BlockState old = level.getBlockState(p);
        // useLocks is ignored and the write goes through the level with flags 0; Minecraft's
        // section stores the state in its own block storage.
        level.setBlock(p, state, 0);
        return old;
    }

    public boolean hasOnlyAir() {
        return !maybeHas(s -> !s.isAir());
    }
}

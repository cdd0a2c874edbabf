// Stand-in for NeoForge's BlockSnapshot: only the members that the mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it was at a place, before a change. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    /**
     * The dimension argument is ignored in this stub, unlike NeoForge, which keeps it in the
     * snapshot.
     */
    public static BlockSnapshot create(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, LevelAccessor level, BlockPos pos) {
        return create(level, pos);
    }

    public static BlockSnapshot create(LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }
}

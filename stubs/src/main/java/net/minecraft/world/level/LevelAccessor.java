// Stand-in for Minecraft's LevelAccessor: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** How hard the game is; the stand-in's world is normal. */
    default net.minecraft.world.Difficulty getDifficulty() {
        return net.minecraft.world.Difficulty.NORMAL;
    }

    /** How hard the game is here; the stand-in's world is normal everywhere. */
    default net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(net.minecraft.world.Difficulty.NORMAL, 0L, 0L, 0.0F);
    }

    /**
     * Ignores recursionLeft, unlike Minecraft, where it limits chained neighbour updates.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return setBlock(pos, state, flags);
    }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null, 512);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    RandomSource getRandom();

    MinecraftServer getServer();

    long getGameTime();

    boolean addFreshEntity(Entity entity);

    /**
     * Schedules nothing, unlike Minecraft, which queues a block tick after the delay.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) { }

    default void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) { }

    default void levelEvent(int type, BlockPos pos, int data) { }

    /**
     * Does nothing here; Minecraft notifies the neighbouring blocks.
     */
    default void blockUpdated(BlockPos pos, Block block) { }
}

// Stand-in for Minecraft's LevelHeightAccessor: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * Fixed at 384 blocks here, with getMinY fixed at -64; in Minecraft both are abstract, and
     * each level gives its own range.
     */
    default int getHeight() { return 384; }
    default int getMinY() { return -64; }
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default boolean isInsideBuildHeight(int y) { return !isOutsideBuildHeight(y); }
    default boolean isInsideBuildHeight(BlockPos pos) { return isInsideBuildHeight(pos.getY()); }

    default int getMinSectionY() { return getMinY() >> 4; }

    default int getMaxSectionY() { return getMaxY() >> 4; }

    default int getSectionsCount() { return getMaxSectionY() - getMinSectionY() + 1; }

    default int getSectionYFromSectionIndex(int index) { return getMinSectionY() + index; }

    /** A height range from {@code minY}, {@code height} blocks high. */
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int getHeight() { return height; }
            @Override public int getMinY() { return minY; }
        };
    }
}

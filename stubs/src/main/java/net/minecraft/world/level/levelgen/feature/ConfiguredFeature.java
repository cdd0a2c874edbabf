// Stand-in for Minecraft's ConfiguredFeature: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<T, U> {
    /** Places the feature at {@code pos}; the stand-in has no feature generators, so nothing is placed. */
    public boolean place(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos) {
        return false;
    }
}

// Stand-in for Minecraft's FeaturePlaceContext: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a feature gets when it is placed: the level, the generator, the random, the spot and its config. */
public class FeaturePlaceContext<FC> {
    private final Optional<?> topFeature;
    private final WorldGenLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    public FeaturePlaceContext(Optional<?> topFeature, WorldGenLevel level, ChunkGenerator chunkGenerator,
            RandomSource random, BlockPos origin, FC config) {
        this.topFeature = topFeature;
        this.level = level;
        this.chunkGenerator = chunkGenerator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public Optional<?> topFeature() { return topFeature; }
    public WorldGenLevel level() { return level; }
    public ChunkGenerator chunkGenerator() { return chunkGenerator; }
    public RandomSource random() { return random; }
    public BlockPos origin() { return origin; }
    public FC config() { return config; }
}

// Stand-in for Minecraft's FlatLevelSource: the generator of a flat level, whose layers the stand-in level shows as its ground
// and whose biome's features (when its settings turn them on) the level places in each new chunk.
package net.minecraft.world.level.levelgen;

/** Makes the same column everywhere: the layers of its settings, from the floor of the level up, and air above. */
public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    /** {"settings": {"layers": [...], "biome": ..., "features": ...}}, registered as minecraft:flat. */
    public static final com.mojang.serialization.MapCodec<FlatLevelSource> CODEC =
            net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings.CODEC.fieldOf("settings").xmap(FlatLevelSource::new, FlatLevelSource::settings);

    private final net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings settings;
    private final net.minecraft.world.level.block.state.BlockState[] column;

    /**
     * There is no sea level of its own, so it inherits 63 from the base class, where Minecraft's
     * flat generator gives -63.
     */
    public FlatLevelSource(net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings settings) {
        super(new net.minecraft.world.level.biome.FixedBiomeSource(settings.getBiome()));
        this.settings = settings;
        this.column = settings.getLayers().toArray(net.minecraft.world.level.block.state.BlockState[]::new);
    }

    public net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings settings() { return settings; }

    /** The biome's features only when the settings turn them on. */
    @Override
    protected net.minecraft.world.level.biome.BiomeGenerationSettings generationSettings(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return settings.adjustGenerationSettings(biome);
    }

    @Override
    public net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z, net.minecraft.world.level.LevelHeightAccessor level, RandomState random) {
        return new net.minecraft.world.level.NoiseColumn(level.getMinY(), column);
    }

    /** One above the highest layer that the height map counts, as the level's own height maps count it. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, net.minecraft.world.level.LevelHeightAccessor level, RandomState random) {
        for (int i = Math.min(column.length, level.getHeight()) - 1; i >= 0; i--) {
            if (type.counts(column[i])) return level.getMinY() + i + 1;
        }
        return level.getMinY();
    }
}

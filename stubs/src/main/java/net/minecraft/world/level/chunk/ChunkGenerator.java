// Stand-in for Minecraft's ChunkGenerator: only the members that the mod calls.
package net.minecraft.world.level.chunk;

/** Makes the terrain of a level. The stand-in makes none (no terrain height, no structures to find); it runs its biomes' features in new chunks. */
public class ChunkGenerator {
    /** A generator as {"type": id of its codec in the chunk generator registry, ...its own fields}; read only. */
    public static final com.mojang.serialization.Codec<ChunkGenerator> CODEC = new com.mojang.serialization.MapCodec<ChunkGenerator>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<ChunkGenerator> decode(com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> input) {
            T type = input.get("type");
            if (type == null) return com.mojang.serialization.DataResult.error(() -> "Chunk generator without type");
            return com.mojang.serialization.Codec.STRING.parse(ops, type).flatMap(id -> {
                com.mojang.serialization.MapCodec<? extends ChunkGenerator> codec =
                        net.minecraft.core.registries.BuiltInRegistries.CHUNK_GENERATOR.getValue(net.minecraft.resources.Identifier.parse(id));
                if (codec == null) return com.mojang.serialization.DataResult.error(() -> "Unknown chunk generator type " + id);
                return ((com.mojang.serialization.MapCodec<ChunkGenerator>) codec).decode(ops, input);
            });
        }

        @Override
        public <T> com.mojang.serialization.DataResult<java.util.Map<String, T>> encode(ChunkGenerator generator, com.mojang.serialization.DynamicOps<T> ops,
                java.util.Map<String, T> out) {
            return com.mojang.serialization.DataResult.error(() -> "A chunk generator is not written as data in the stand-in");
        }
    }.codec();

    private final net.minecraft.world.level.biome.BiomeSource biomeSource;

    /** A generator with one plain biome everywhere, as a flat level has. */
    public ChunkGenerator() {
        this(new net.minecraft.world.level.biome.FixedBiomeSource(net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome())));
    }

    public ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /** The codec that this generator's type is registered with; abstract in the game, the stand-in's plain generator has none. */
    protected com.mojang.serialization.MapCodec<? extends ChunkGenerator> codec() { return null; }

    /** The generated column at x, z; with no terrain, all air. */
    public net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z, net.minecraft.world.level.LevelHeightAccessor level,
            net.minecraft.world.level.levelgen.RandomState random) {
        return new net.minecraft.world.level.NoiseColumn(level.getMinY(), new net.minecraft.world.level.block.state.BlockState[0]);
    }

    public int getSeaLevel() { return 63; }

    /** Where the biomes of this level come from. */
    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The height of the highest generated block (one below the base height). */
    public int getFirstOccupiedHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }

    /** The first free height above the generated surface: the base height. */
    public int getFirstFreeHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState random) {
        return getBaseHeight(x, z, type, level, random);
    }

    /** The height of the generated surface; with no terrain, the bottom of the level. */
    public int getBaseHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState random) {
        return level.getMinY();
    }

    /** What a biome places in this generator's chunks: the biome's own features. */
    protected net.minecraft.world.level.biome.BiomeGenerationSettings generationSettings(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /**
     * The decoration step of a chunk, which the level runs once when the chunk is made: the placed features of the biome at
     * the chunk's lowest corner, generation step by step, each placed at that corner with a random of the seed and the chunk.
     */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.ChunkPos chunk) {
        net.minecraft.core.BlockPos origin = new net.minecraft.core.BlockPos(chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ());
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = biomeSource.getNoiseBiome(
                net.minecraft.core.QuartPos.fromBlock(origin.getX()), net.minecraft.core.QuartPos.fromBlock(origin.getY()),
                net.minecraft.core.QuartPos.fromBlock(origin.getZ()), null);
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(level.getSeed() ^ chunk.toLong());
        for (var step : generationSettings(biome).features()) {
            for (var feature : step) feature.value().place(level, this, random, origin);
        }
    }

    /** The nearest start of one of these structures; none are generated here. */
    public com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>>
            findNearestMapStructure(net.minecraft.server.level.ServerLevel level,
                    net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
                    net.minecraft.core.BlockPos from, int radius, boolean skipKnown) {
        return null;
    }
}

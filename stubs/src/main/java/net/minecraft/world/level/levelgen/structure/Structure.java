// Stand-in for Minecraft's Structure: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    /** Where a structure may stand: the biomes it is allowed in. */
    public record StructureSettings(net.minecraft.core.HolderSet<net.minecraft.world.level.biome.Biome> biomes) {
        /**
         * Only the "biomes" field is read or written here, and only as a plain list of biomes. The
         * game's settings codec also carries spawn overrides, a generation step and terrain
         * adaptation, and it accepts a biome tag in place of a list.
         */
        public static final com.mojang.serialization.MapCodec<StructureSettings> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                net.minecraft.world.level.biome.Biome.CODEC.listOf().<net.minecraft.core.HolderSet<net.minecraft.world.level.biome.Biome>>xmap(net.minecraft.core.HolderSet::direct, net.minecraft.core.HolderSet::holders).fieldOf("biomes").forGetter(StructureSettings::biomes))
                .apply(i, StructureSettings::new));
    }

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The settings field, for a structure's own codec. */
    public static <S extends Structure> com.mojang.serialization.codecs.RecordCodecBuilder<S, StructureSettings> settingsCodec(
            com.mojang.serialization.codecs.RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    public net.minecraft.core.HolderSet<net.minecraft.world.level.biome.Biome> biomes() {
        return settings.biomes();
    }

    /** The mobs that spawn in this structure instead of the biome's, by category; the stand-in's settings have none. */
    public java.util.Map<net.minecraft.world.entity.MobCategory, StructureSpawnOverride> spawnOverrides() {
        // Always empty in this stub. The game returns the spawn overrides held in the structure's
        // settings.
        return java.util.Map.of();
    }

    public abstract StructureType<?> type();

    /** A structure as {"type": id of its structure type, ...its own fields}. */
    public static final com.mojang.serialization.Codec<Structure> DIRECT_CODEC = new com.mojang.serialization.MapCodec<Structure>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<Structure> decode(com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> input) {
            T type = input.get("type");
            if (type == null) return com.mojang.serialization.DataResult.error(() -> "Structure without type");
            return com.mojang.serialization.Codec.STRING.parse(ops, type).flatMap(id -> {
                StructureType<?> t = net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_TYPE.getValue(net.minecraft.resources.Identifier.parse(id));
                if (t == null) return com.mojang.serialization.DataResult.error(() -> "Unknown structure type " + id);
                return ((com.mojang.serialization.MapCodec<Structure>) t.codec()).decode(ops, input);
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<java.util.Map<String, T>> encode(Structure s, com.mojang.serialization.DynamicOps<T> ops,
                java.util.Map<String, T> out) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_TYPE.getKey(s.type());
            if (id == null) return com.mojang.serialization.DataResult.error(() -> "Unregistered structure type of " + s);
            out.put("type", ops.createString(id.toString()));
            return ((com.mojang.serialization.MapCodec<Structure>) s.type().codec()).encode(s, ops, out);
        }
    }.codec();

    /** Where this structure would start for the context's chunk, if it can start there. */
    protected abstract java.util.Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The start point, if there is one and its biome is allowed. */
    public java.util.Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        // No biome check is made here, so a start is kept even when its biome is not allowed. The
        // game drops the stub when the biome at the stub's position fails the context's validBiome
        // test.
        return findGenerationPoint(context);
    }

    /** Makes this structure's start for the chunk: its pieces, or {@link StructureStart#INVALID_START}. */
    public StructureStart generate(net.minecraft.core.Holder<Structure> holder,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            net.minecraft.core.RegistryAccess registryAccess,
            net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator,
            net.minecraft.world.level.biome.BiomeSource biomeSource,
            net.minecraft.world.level.levelgen.RandomState randomState,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager,
            long seed, net.minecraft.world.level.ChunkPos chunkPos, int references,
            net.minecraft.world.level.LevelHeightAccessor heightAccessor,
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
        net.minecraft.world.level.levelgen.WorldgenRandom random =
                new net.minecraft.world.level.levelgen.WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
        random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState,
                structureTemplateManager, random, seed, chunkPos, heightAccessor, validBiome);
        java.util.Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer pieces = stub.get().getPiecesBuilder().build();
            if (!pieces.isEmpty()) return new StructureStart(this, chunkPos, references, pieces);
        }
        return StructureStart.INVALID_START;
    }

    /** Runs after the pieces were placed in a chunk; nothing by default. */
    public void afterPlace(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random,
            BoundingBox chunkBox, net.minecraft.world.level.ChunkPos chunkPos,
            net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer pieces) {
    }

    /** What a structure is given to find its start in a chunk. */
    public record GenerationContext(net.minecraft.core.RegistryAccess registryAccess,
            net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator,
            net.minecraft.world.level.biome.BiomeSource biomeSource,
            net.minecraft.world.level.levelgen.RandomState randomState,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager,
            net.minecraft.world.level.levelgen.WorldgenRandom random,
            long seed,
            net.minecraft.world.level.ChunkPos chunkPos,
            net.minecraft.world.level.LevelHeightAccessor heightAccessor,
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
    }

    /** Where a structure starts and how its pieces are made. */
    public record GenerationStub(net.minecraft.core.BlockPos position,
            com.mojang.datafixers.util.Either<java.util.function.Consumer<net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder>,
                    net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder> generator) {
        public GenerationStub(net.minecraft.core.BlockPos position,
                java.util.function.Consumer<net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder> generator) {
            this(position, com.mojang.datafixers.util.Either.left(generator));
        }

        /** The pieces: the given builder, or a new one filled by the generator. */
        public net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder getPiecesBuilder() {
            return generator.map(g -> {
                var builder = new net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder();
                g.accept(builder);
                return builder;
            }, b -> b);
        }
    }
}

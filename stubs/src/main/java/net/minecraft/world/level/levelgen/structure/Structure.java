// Stand-in for Minecraft's Structure: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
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
    }
}

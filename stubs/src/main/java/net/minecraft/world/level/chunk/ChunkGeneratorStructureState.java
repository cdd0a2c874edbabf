// Stand-in for Minecraft's ChunkGeneratorStructureState: only the members that the mod calls.
package net.minecraft.world.level.chunk;

/** Where the structure sets of a level may go, for one seed. The stand-in generates no structures, so it only keeps its inputs. */
public class ChunkGeneratorStructureState {
    private final net.minecraft.world.level.levelgen.RandomState randomState;
    private final net.minecraft.world.level.biome.BiomeSource biomeSource;
    private final long seed;
    private java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> possibleStructureSets = java.util.List.of();

    public ChunkGeneratorStructureState(net.minecraft.world.level.levelgen.RandomState randomState,
            net.minecraft.world.level.biome.BiomeSource biomeSource, long seed) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.seed = seed;
    }

    public static ChunkGeneratorStructureState createForNormal(net.minecraft.world.level.levelgen.RandomState randomState, long seed,
            net.minecraft.world.level.biome.BiomeSource biomeSource,
            net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> sets) {
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(randomState, biomeSource, seed);
        // Every set counts as possible here; the game keeps only those with a biome in the source.
        state.possibleStructureSets = sets.listElements()
                .<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>>map(h -> h).toList();
        return state;
    }

    public net.minecraft.world.level.levelgen.RandomState randomState() { return randomState; }
    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() { return biomeSource; }
    public long getLevelSeed() { return seed; }
    public java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> possibleStructureSets() { return possibleStructureSets; }

    /** The placements of the sets that hold this structure; the stand-in generates no structures, so none. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> getPlacementsForStructure(
            net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        // Always empty in this stub; Minecraft gives the placements of the possible sets that hold
        // the structure.
        return java.util.List.of();
    }

    /** The worked-out ring positions of a concentric placement; none here. */
    public java.util.List<net.minecraft.world.level.ChunkPos> getRingPositionsFor(
            net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement placement) {
        // Always null in this stub; Minecraft gives null only for a placement that has no
        // worked-out rings.
        return null;
    }

    /** Works out the ring positions of concentric sets; the stand-in has none to work out. */
    public void ensureStructuresGenerated() { }
}

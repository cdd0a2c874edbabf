// Stand-in for Minecraft's ConcentricRingsStructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** Starts on rings around the world origin, at positions worked out once per seed. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    public ConcentricRingsStructurePlacement(net.minecraft.core.Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, java.util.Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(net.minecraft.world.level.chunk.ChunkGeneratorStructureState state, int x, int z) {
        java.util.List<net.minecraft.world.level.ChunkPos> plekken = state.getRingPositionsFor(this);
        return plekken != null && plekken.contains(new net.minecraft.world.level.ChunkPos(x, z));
    }

    /** The stand-in registers none of the game's own placement types. */
    @Override
    public StructurePlacementType<?> type() { return null; }
}

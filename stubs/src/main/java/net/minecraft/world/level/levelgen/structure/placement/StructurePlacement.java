// Stand-in for Minecraft's StructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** Where the structures of a set may start. */
public abstract class StructurePlacement {
    private final int salt;

    /** The stand-in keeps only the salt; the other values are not read. */
    protected StructurePlacement(net.minecraft.core.Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, java.util.Optional<ExclusionZone> exclusionZone) {
        this.salt = salt;
    }

    /** The number that makes this set's spots differ from another set's with the same spacing. */
    public int salt() { return salt; }

    /** Whether a structure of the set may start in chunk (x, z). */
    protected abstract boolean isPlacementChunk(net.minecraft.world.level.chunk.ChunkGeneratorStructureState state, int x, int z);

    /** The kind of this placement, which gives its codec. */
    public abstract StructurePlacementType<?> type();

    /** How often a possible start is dropped; only the default is named. */
    public enum FrequencyReductionMethod { DEFAULT }

    /** Chunks kept free of this set near another set's starts; no member of it is used. */
    public static final class ExclusionZone {
        private ExclusionZone() { }
    }
}

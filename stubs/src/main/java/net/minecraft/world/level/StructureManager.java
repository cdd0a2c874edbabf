// Stand-in for Minecraft's StructureManager: only the members that the mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures generated in a level. The stand-in world generates none, so it knows none. */
public class StructureManager {
    /**
     * Always empty here, unlike Minecraft, which reads the starts that the chunk references.
     */
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> filter) {
        return List.of();
    }

    /** The start of a {@code structure} with a piece at {@code pos}; none here. */
    public StructureStart getStructureWithPieceAt(net.minecraft.core.BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }

    /** The start of a {@code structure} whose box holds {@code pos}; none here. */
    public StructureStart getStructureAt(net.minecraft.core.BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }

    /** The start of {@code structure} in the chunk of this section; none here. */
    @javax.annotation.Nullable
    public StructureStart getStartForStructure(net.minecraft.core.SectionPos section, Structure structure,
            net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return null;
    }

    /** The starts of {@code structure} that reach into this section's chunk; none here. */
    public List<StructureStart> startsForStructure(net.minecraft.core.SectionPos section, Structure structure) {
        return List.of();
    }

    /** Whether any structure has a piece at {@code pos}; none here. */
    public boolean hasAnyStructureAt(net.minecraft.core.BlockPos pos) {
        return false;
    }

    /** The start of a structure that the filter accepts with a piece at {@code pos}; none here. */
    public StructureStart getStructureWithPieceAt(net.minecraft.core.BlockPos pos, Predicate<net.minecraft.core.Holder<Structure>> filter) {
        return StructureStart.INVALID_START;
    }

    /** Whether the chunk may hold a start of the structure without loading it; no starts are generated here. */
    public net.minecraft.world.level.levelgen.structure.StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure,
            net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement, boolean skipKnownStructures) {
        return net.minecraft.world.level.levelgen.structure.StructureCheckResult.START_NOT_PRESENT;
    }
}

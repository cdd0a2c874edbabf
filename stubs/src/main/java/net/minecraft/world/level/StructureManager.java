// Stand-in for Minecraft's StructureManager: only the members that the mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures generated in a level. The stand-in world generates none, so it knows none. */
public class StructureManager {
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
}

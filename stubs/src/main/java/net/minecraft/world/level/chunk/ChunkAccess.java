// Stand-in for Minecraft's ChunkAccess: only the members that the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of blocks, loaded or still being generated. */
public abstract class ChunkAccess implements LevelHeightAccessor {
    public abstract ChunkPos getPos();

    public abstract BlockState getBlockState(BlockPos pos);

    /** Sets a block; gives the state that was there before. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state);

    /** The 16-high sections of the column, from the bottom up. */
    public abstract LevelChunkSection[] getSections();

    /** The y of the highest block in the column that is not air (below the bottom where there is none). */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The type is ignored: every column is scanned down for the first block that is not air,
        // while the game reads the stored heightmap of that type, whose test differs per type.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, getMaxY(), z);
        while (p.getY() >= getMinY() && getBlockState(p).isAir()) {
            p.setY(p.getY() - 1);
        }
        return p.getY();
    }

    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            java.util.Set<Long>> structureReferences = new java.util.HashMap<>();

    /** The starts of the structures that start in this chunk. */
    protected java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts() {
        return structureStarts;
    }

    /** The chunks holding the starts of the structures that reach into this one. */
    protected java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, java.util.Set<Long>> structureReferences() {
        return structureReferences;
    }

    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return structureStarts().get(structure);
    }

    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure,
            net.minecraft.world.level.levelgen.structure.StructureStart start) {
        // Nothing is marked as needing a save here, unlike the game, which flags the chunk unsaved
        // when a start or reference is added.
        structureStarts().put(structure, start);
    }

    public void addReferenceForStructure(net.minecraft.world.level.levelgen.structure.Structure structure, long reference) {
        structureReferences().computeIfAbsent(structure, s -> new java.util.LinkedHashSet<>()).add(reference);
    }
}

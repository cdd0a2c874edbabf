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
}

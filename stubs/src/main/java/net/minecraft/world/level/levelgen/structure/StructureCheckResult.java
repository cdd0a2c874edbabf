// Stand-in for Minecraft's StructureCheckResult: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** What a quick check knows of a structure start in a chunk. */
public enum StructureCheckResult {
    START_PRESENT, START_NOT_PRESENT, CHUNK_LOAD_NEEDED
}

// Stand-in for Minecraft's ChunkGeneratorStructureState: only the members that the mod calls.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}

// Stand-in for Minecraft's ChunkGenerator: only the members that the mod calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}

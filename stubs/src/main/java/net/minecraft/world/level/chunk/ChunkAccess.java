// Stand-in for Minecraft's ChunkAccess: only the members that the mod calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}

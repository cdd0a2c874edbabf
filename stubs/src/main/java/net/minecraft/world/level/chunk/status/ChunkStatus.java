// Stand-in for Minecraft's ChunkStatus: only the members that the mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}

// Stand-in for Minecraft's ChunkPos: only the members that the mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}

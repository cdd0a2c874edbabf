// Stand-in for Minecraft's LevelChunk: only the members that the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}

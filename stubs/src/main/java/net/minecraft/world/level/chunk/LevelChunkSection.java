// Stand-in for Minecraft's LevelChunkSection: only the members that the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}

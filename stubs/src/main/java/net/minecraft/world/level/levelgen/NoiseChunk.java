// Stand-in for Minecraft's NoiseChunk: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class NoiseChunk {
}

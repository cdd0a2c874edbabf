// Stand-in for Minecraft's NoiseBasedChunkGenerator: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator {
}

// Stand-in for Minecraft's BiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class BiomeSource {
}

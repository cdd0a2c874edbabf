// Stand-in for Minecraft's MultiNoiseBiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class MultiNoiseBiomeSource {
}

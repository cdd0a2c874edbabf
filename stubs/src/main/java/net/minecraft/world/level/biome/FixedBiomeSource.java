// Stand-in for Minecraft's FixedBiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class FixedBiomeSource {
}

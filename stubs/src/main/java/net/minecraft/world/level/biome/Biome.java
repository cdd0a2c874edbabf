// Stand-in for Minecraft's Biome: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class Biome {
}

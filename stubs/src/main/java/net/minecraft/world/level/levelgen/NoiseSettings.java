// Stand-in for Minecraft's NoiseSettings: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class NoiseSettings {
}

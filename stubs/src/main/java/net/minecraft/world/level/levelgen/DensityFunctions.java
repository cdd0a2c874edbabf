// Stand-in for Minecraft's DensityFunctions: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class DensityFunctions {
}

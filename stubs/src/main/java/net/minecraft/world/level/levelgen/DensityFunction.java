// Stand-in for Minecraft's DensityFunction: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
}

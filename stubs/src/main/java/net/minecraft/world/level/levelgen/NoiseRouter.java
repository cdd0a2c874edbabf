// Stand-in for Minecraft's NoiseRouter: the density functions of a noise generator; only the final density here.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
}

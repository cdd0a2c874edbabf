// Stand-in for Minecraft's Climate: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate noise at a point; the stand-in has no noise. */
    public interface Sampler {
        default net.minecraft.world.level.levelgen.DensityFunction temperature() { return net.minecraft.world.level.levelgen.DensityFunctions.constant(0.0); }
        default net.minecraft.world.level.levelgen.DensityFunction humidity() { return net.minecraft.world.level.levelgen.DensityFunctions.constant(0.0); }
    }
}

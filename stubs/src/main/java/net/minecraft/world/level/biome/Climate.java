// Stand-in for Minecraft's Climate: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate noise at a point; the stand-in has no noise. */
    public interface Sampler {
        default net.minecraft.world.level.levelgen.DensityFunction temperature() { return net.minecraft.world.level.levelgen.DensityFunctions.constant(0.0); }
        default net.minecraft.world.level.levelgen.DensityFunction humidity() { return net.minecraft.world.level.levelgen.DensityFunctions.constant(0.0); }
        /** The climate at quart coordinates: without noise, the middle of every axis. */
        default TargetPoint sample(int quartX, int quartY, int quartZ) { return new TargetPoint(0L, 0L, 0L, 0L, 0L, 0L); }
    }

    /** One point of climate, each axis as a fixed-point value. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
        /** The squared distance to another point. */
        public long distanceSq(TargetPoint o) {
            long a = temperature - o.temperature, b = humidity - o.humidity, c = continentalness - o.continentalness,
                    d = erosion - o.erosion, e = depth - o.depth, f = weirdness - o.weirdness;
            return a * a + b * b + c * c + d * d + e * e + f * f;
        }
    }
}

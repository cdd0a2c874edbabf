// Stand-in for Minecraft's ClampedNormalFloat: only the members that the mod calls.
package net.minecraft.util.valueproviders;

/** A normally distributed number, clamped to bounds. */
public class ClampedNormalFloat {
    public static float sample(net.minecraft.util.RandomSource random, float mean, float deviation, float min, float max) {
        return net.minecraft.util.Mth.clamp(mean + (float) random.nextGaussian() * deviation, min, max);
    }
}

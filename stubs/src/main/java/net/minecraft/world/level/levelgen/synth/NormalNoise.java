// Stand-in for Minecraft's NormalNoise: only the members that the mod calls.
package net.minecraft.world.level.levelgen.synth;

/** A noise field; the stand-in has no noise and gives 0 everywhere. */
public class NormalNoise {
    public double getValue(double x, double y, double z) {
        return 0.0;
    }

    public static class NoiseParameters {
    }
}

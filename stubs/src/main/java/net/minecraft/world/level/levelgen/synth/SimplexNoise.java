// Stand-in for Minecraft's SimplexNoise: only the members that the mod calls.
package net.minecraft.world.level.levelgen.synth;

/** Smooth noise for terrain; the stand-in makes no terrain and gives the neutral value 0. */
public class SimplexNoise {
    /**
     * Ignores the random, which seeds the game's noise.
     */
    public SimplexNoise(net.minecraft.util.RandomSource random) { }

    public double getValue(double x, double y) { return 0.0; }

    public double getValue(double x, double y, double z) { return 0.0; }
}

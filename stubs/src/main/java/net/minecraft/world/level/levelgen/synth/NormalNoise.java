// Stand-in for Minecraft's NormalNoise: only the members that the mod calls.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public static class NoiseParameters {
    }
}

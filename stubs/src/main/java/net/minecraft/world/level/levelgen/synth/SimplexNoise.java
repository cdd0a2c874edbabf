// Stand-in for Minecraft's SimplexNoise: only the members that the mod calls.
package net.minecraft.world.level.levelgen.synth;

public class SimplexNoise {
}

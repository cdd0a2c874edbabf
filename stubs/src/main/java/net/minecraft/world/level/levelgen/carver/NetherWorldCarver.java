// Stand-in for Minecraft's NetherWorldCarver: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

public class NetherWorldCarver {
}

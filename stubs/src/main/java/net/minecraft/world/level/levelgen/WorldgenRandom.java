// Stand-in for Minecraft's WorldgenRandom: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom {
}

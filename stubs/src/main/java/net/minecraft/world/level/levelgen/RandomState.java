// Stand-in for Minecraft's RandomState: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class RandomState {
}

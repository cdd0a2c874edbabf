// Stand-in for Minecraft's CardinalLighting: only the members that the mod calls.
package net.minecraft.world.level;

public class CardinalLighting {
}

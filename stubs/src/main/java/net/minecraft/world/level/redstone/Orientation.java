// Stand-in for Minecraft's Orientation: only the members that the mod calls.
package net.minecraft.world.level.redstone;

public class Orientation {
}

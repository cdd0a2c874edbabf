// Stand-in for Minecraft's Aquifer: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class Aquifer {
}

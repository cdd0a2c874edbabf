// Stand-in for Minecraft's WorldGenLevel: only the members that the mod calls.
package net.minecraft.world.level;

public class WorldGenLevel {
}

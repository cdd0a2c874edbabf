// Stand-in for Minecraft's DimensionPadding: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class DimensionPadding {
}

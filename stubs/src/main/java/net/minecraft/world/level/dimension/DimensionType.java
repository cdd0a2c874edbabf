// Stand-in for Minecraft's DimensionType: only the members that the mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}

// Stand-in for Minecraft's DimensionPadding: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public record DimensionPadding(int bottom, int top) {
    /** No room kept free at the bottom or top of the level. */
    public static final DimensionPadding ZERO = new DimensionPadding(0, 0);
}

// Stand-in for Minecraft's QuartPos: only the members that the mod calls.
package net.minecraft.core;

public class QuartPos {
    /** A biome position (a quarter of a section, 4 blocks) from a block coordinate. */
    public static int fromBlock(int block) { return block >> 2; }
    public static int toBlock(int quart) { return quart << 2; }
}

// Stand-in for Minecraft's SectionPos: only the members that the mod calls.
package net.minecraft.core;

public class SectionPos {
    /** The section (16 blocks) that holds this block coordinate. */
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int blockToSectionCoord(double block) { return net.minecraft.util.Mth.floor(block) >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }
}

// Stand-in for Minecraft's SectionPos: only the members that the mod calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The section at section coordinates of this chunk and section y. */
    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x(), sectionY, chunk.z());
    }

    /** The lowest section of this chunk. */
    public static SectionPos bottomOf(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return of(chunk.getPos(), chunk.getMinSectionY());
    }

    public net.minecraft.world.level.ChunkPos chunk() {
        return new net.minecraft.world.level.ChunkPos(getX(), getZ());
    }

    /** The section (16 blocks) that holds this block coordinate. */
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int blockToSectionCoord(double block) { return net.minecraft.util.Mth.floor(block) >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }
}

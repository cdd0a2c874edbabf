// Stand-in for Minecraft's ChunkPos: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ChunkPos(long packed) {
        this(getX(packed), getZ(packed));
    }

    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos); }
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long pack(int x, int z) { return asLong(x, z); }
    public static long pack(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }
    public static ChunkPos unpack(long packed) { return new ChunkPos(packed); }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public long toLong() { return asLong(x, z); }
    public long pack() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    /**
     * The middle is at offset 7 here (chunk 0 gives block 7); the game's middle block is at offset
     * 8.
     */
    public int getMiddleBlockX() { return (x << 4) + 7; }
    public int getMiddleBlockZ() { return (z << 4) + 7; }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
    /** Every chunk in the rectangle between these two, both included. */
    public static java.util.stream.Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int x0 = Math.min(a.x(), b.x()), x1 = Math.max(a.x(), b.x());
        int z0 = Math.min(a.z(), b.z()), z1 = Math.max(a.z(), b.z());
        java.util.List<ChunkPos> out = new java.util.ArrayList<>();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) out.add(new ChunkPos(x, z));
        return out.stream();
    }
}

// Stand-in for Minecraft's WorldgenRandom: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom implements net.minecraft.util.RandomSource {
    private final net.minecraft.util.RandomSource random;

    public WorldgenRandom(net.minecraft.util.RandomSource random) {
        this.random = random;
    }

    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }

    /** Seeds this random for a large feature in the given chunk, from the world seed. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }
}

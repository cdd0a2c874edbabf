// Stand-in for Minecraft's LegacyRandomSource: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource implements net.minecraft.util.RandomSource {
    /**
     * This stub is backed by java.util.Random, which tolerates use from several threads; the
     * game's class throws when it detects concurrent use.
     */
    private final java.util.Random random;

    public LegacyRandomSource(long seed) {
        this.random = new java.util.Random(seed);
    }

    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
}

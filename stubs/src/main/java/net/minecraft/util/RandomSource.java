// Stand-in for Minecraft's RandomSource: only the members that the mod calls.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        java.util.Random r = new java.util.Random(seed);
        return new RandomSource() {
            @Override public int nextInt() { return r.nextInt(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public long nextLong() { return r.nextLong(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public double nextGaussian() { return r.nextGaussian(); }
            @Override public void setSeed(long s) { r.setSeed(s); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();
    void setSeed(long seed);

    default int nextInt(int min, int maxExclusive) {
        // An empty range returns min here, so nextInt(5, 5) gives 5, whereas the game throws
        // IllegalArgumentException.
        return min >= maxExclusive ? min : min + nextInt(maxExclusive - min);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return min + nextInt(max - min + 1);
    }

    default double triangle(double mid, double spread) {
        return mid + spread * (nextDouble() - nextDouble());
    }

    default float triangle(float mid, float spread) {
        return mid + spread * (nextFloat() - nextFloat());
    }
}

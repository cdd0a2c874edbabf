// Stand-in for Minecraft's UniformInt: only the members that the mod calls.
package net.minecraft.util.valueproviders;

/** A whole number drawn evenly from min to max, both inclusive. */
public class UniformInt extends IntProvider {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static UniformInt of(int min, int max) {
        if (max < min) throw new IllegalArgumentException("max < min: " + min + ".." + max);
        return new UniformInt(min, max);
    }

    @Override public int sample(net.minecraft.util.RandomSource random) { return min + random.nextInt(max - min + 1); }
    @Override public int getMinValue() { return min; }
    @Override public int getMaxValue() { return max; }
}

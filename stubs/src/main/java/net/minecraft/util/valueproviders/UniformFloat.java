// Stand-in for Minecraft's UniformFloat: only the members that the mod calls.
package net.minecraft.util.valueproviders;

/** A number drawn evenly from min (inclusive) to max (exclusive). */
public class UniformFloat extends FloatProvider {
    private final float min;
    private final float max;

    private UniformFloat(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static UniformFloat of(float min, float max) {
        // Equal bounds pass here; Minecraft's UniformFloat.of throws unless max exceeds min.
        if (max < min) throw new IllegalArgumentException("max < min: " + min + ".." + max);
        return new UniformFloat(min, max);
    }

    @Override public float sample(net.minecraft.util.RandomSource random) { return min + random.nextFloat() * (max - min); }
    @Override public float getMinValue() { return min; }
    @Override public float getMaxValue() { return max; }
}

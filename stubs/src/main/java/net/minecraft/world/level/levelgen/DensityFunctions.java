// Stand-in for Minecraft's DensityFunctions: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class DensityFunctions {
    /** A density that is the same everywhere. */
    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    record Constant(double value) implements DensityFunction {
        public double compute(FunctionContext context) { return value; }

        public void fillArray(double[] output, ContextProvider contextProvider) { java.util.Arrays.fill(output, value); }

        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }

        public double minValue() { return value; }

        public double maxValue() { return value; }

        public net.minecraft.util.KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // The stub reads the "argument" field as any double, whereas the game's constant codec
            // only accepts values from -1000000 to 1000000.
            return net.minecraft.util.KeyDispatchDataCodec.of(com.mojang.serialization.Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));
        }
    }
}

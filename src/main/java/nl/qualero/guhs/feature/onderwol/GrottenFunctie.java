/*
 * Density function wrapper that passes every sample, array fill and bound straight through to its
 * argument, so it leaves terrain values unchanged. Its codec reads and writes only the "argument"
 * field, through the helper codec that also accepts references to registered functions.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Dichtheidsfunctie die haar argument ongewijzigd doorgeeft, met een eigen codec. */
public record GrottenFunctie(DensityFunction argument) implements DensityFunction {
    public static final MapCodec<GrottenFunctie> DATA_CODEC = DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument")
            .xmap(GrottenFunctie::new, GrottenFunctie::argument);
    public static final KeyDispatchDataCodec<GrottenFunctie> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

    @Override
    public double compute(FunctionContext context) {
        return argument.compute(context);
    }

    @Override
    public void fillArray(double[] output, ContextProvider contextProvider) {
        argument.fillArray(output, contextProvider);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Rebuilds the wrapper around the visited argument before the visitor is applied, so a
        // visitor sees the inner functions first and then this wrapper.
        return visitor.apply(new GrottenFunctie(argument.mapAll(visitor)));
    }

    @Override
    public double minValue() {
        return argument.minValue();
    }

    @Override
    public double maxValue() {
        return argument.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}

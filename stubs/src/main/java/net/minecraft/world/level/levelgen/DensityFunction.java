// Stand-in for Minecraft's DensityFunction: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

/** A terrain density function: positive means solid. The stand-in generates no terrain with it. */
public interface DensityFunction {
    /** Density functions in data, by reference or inline; the stand-in reads none. */
    com.mojang.serialization.Codec<DensityFunction> HOLDER_HELPER_CODEC =
            com.mojang.serialization.Codec.DOUBLE.xmap(DensityFunctions::constant, f -> f.compute(new SinglePointContext(0, 0, 0)));

    double compute(FunctionContext context);

    void fillArray(double[] output, ContextProvider contextProvider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    net.minecraft.util.KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] output, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}

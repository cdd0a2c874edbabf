// Stand-in for Minecraft's IntProvider: only the members that the mod calls.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
    /** Stored as its bounds; equal bounds give a constant, others an even draw. */
    public static final com.mojang.serialization.Codec<IntProvider> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.INT.fieldOf("min_inclusive").forGetter(IntProvider::getMinValue),
                    com.mojang.serialization.Codec.INT.fieldOf("max_inclusive").forGetter(IntProvider::getMaxValue)
            ).apply(i, (min, max) -> min.intValue() == max.intValue() ? ConstantInt.of(min) : UniformInt.of(min, max)));

    public abstract int sample(net.minecraft.util.RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}

// Stand-in for Minecraft's FloatProvider: only the members that the mod calls.
package net.minecraft.util.valueproviders;

/** Draws a number between its bounds. */
public abstract class FloatProvider {
    /** Stored as its bounds (an even draw between them). */
    public static final com.mojang.serialization.Codec<FloatProvider> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.FLOAT.fieldOf("min_inclusive").forGetter(FloatProvider::getMinValue),
                    com.mojang.serialization.Codec.FLOAT.fieldOf("max_exclusive").forGetter(FloatProvider::getMaxValue)
            ).apply(i, UniformFloat::of));

    public abstract float sample(net.minecraft.util.RandomSource random);

    public abstract float getMinValue();

    public abstract float getMaxValue();
}

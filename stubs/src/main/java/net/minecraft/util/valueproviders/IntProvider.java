// Stand-in for Minecraft's IntProvider: only the members that the mod calls.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
    public abstract int sample(net.minecraft.util.RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}

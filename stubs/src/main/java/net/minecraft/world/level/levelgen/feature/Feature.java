// Stand-in for Minecraft's Feature: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

/** A kind of world feature: places itself at a spot and says whether it did. */
public abstract class Feature<FC> {
    private final Codec<FC> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec;
    }

    public Codec<FC> configuredCodec() {
        return configuredCodec;
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}

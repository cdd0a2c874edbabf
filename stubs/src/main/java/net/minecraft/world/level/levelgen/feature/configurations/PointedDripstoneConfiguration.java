// Stand-in for Minecraft's PointedDripstoneConfiguration: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The chances of one pointed dripstone and the ones that spread around it. */
public class PointedDripstoneConfiguration {
    /**
     * All four fields are required and unbounded here, while the game's codec keeps each between 0
     * and 1 and uses a default when one is missing.
     */
    public static final Codec<PointedDripstoneConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("chance_of_taller_dripstone").forGetter(c -> c.chanceOfTallerDripstone),
            Codec.FLOAT.fieldOf("chance_of_directional_spread").forGetter(c -> c.chanceOfDirectionalSpread),
            Codec.FLOAT.fieldOf("chance_of_spread_radius2").forGetter(c -> c.chanceOfSpreadRadius2),
            Codec.FLOAT.fieldOf("chance_of_spread_radius3").forGetter(c -> c.chanceOfSpreadRadius3)
    ).apply(i, PointedDripstoneConfiguration::new));

    public final float chanceOfTallerDripstone;
    public final float chanceOfDirectionalSpread;
    public final float chanceOfSpreadRadius2;
    public final float chanceOfSpreadRadius3;

    public PointedDripstoneConfiguration(float chanceOfTallerDripstone, float chanceOfDirectionalSpread,
            float chanceOfSpreadRadius2, float chanceOfSpreadRadius3) {
        this.chanceOfTallerDripstone = chanceOfTallerDripstone;
        this.chanceOfDirectionalSpread = chanceOfDirectionalSpread;
        this.chanceOfSpreadRadius2 = chanceOfSpreadRadius2;
        this.chanceOfSpreadRadius3 = chanceOfSpreadRadius3;
    }
}

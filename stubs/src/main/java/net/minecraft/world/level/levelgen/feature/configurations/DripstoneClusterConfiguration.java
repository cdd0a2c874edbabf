// Stand-in for Minecraft's DripstoneClusterConfiguration: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.util.valueproviders.IntProvider;

/** The settings of a cluster of dripstone columns in a cave. */
public class DripstoneClusterConfiguration {
    /**
     * Reads every number without a range check, unlike the game, whose codec bounds each field,
     * such as the chance at max distance between 0 and 1.
     */
    public static final Codec<DripstoneClusterConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("floor_to_ceiling_search_range").forGetter(c -> c.floorToCeilingSearchRange),
            IntProvider.CODEC.fieldOf("height").forGetter(c -> c.height),
            IntProvider.CODEC.fieldOf("radius").forGetter(c -> c.radius),
            Codec.INT.fieldOf("max_stalagmite_stalactite_height_diff").forGetter(c -> c.maxStalagmiteStalactiteHeightDiff),
            Codec.INT.fieldOf("height_deviation").forGetter(c -> c.heightDeviation),
            IntProvider.CODEC.fieldOf("dripstone_block_layer_thickness").forGetter(c -> c.dripstoneBlockLayerThickness),
            FloatProvider.CODEC.fieldOf("density").forGetter(c -> c.density),
            FloatProvider.CODEC.fieldOf("wetness").forGetter(c -> c.wetness),
            Codec.FLOAT.fieldOf("chance_of_dripstone_column_at_max_distance_from_center").forGetter(c -> c.chanceOfDripstoneColumnAtMaxDistanceFromCenter),
            Codec.INT.fieldOf("max_distance_from_edge_affecting_chance_of_dripstone_column").forGetter(c -> c.maxDistanceFromEdgeAffectingChanceOfDripstoneColumn),
            Codec.INT.fieldOf("max_distance_from_center_affecting_height_bias").forGetter(c -> c.maxDistanceFromCenterAffectingHeightBias)
    ).apply(i, DripstoneClusterConfiguration::new));

    public final int floorToCeilingSearchRange;
    public final IntProvider height;
    public final IntProvider radius;
    public final int maxStalagmiteStalactiteHeightDiff;
    public final int heightDeviation;
    public final IntProvider dripstoneBlockLayerThickness;
    public final FloatProvider density;
    public final FloatProvider wetness;
    public final float chanceOfDripstoneColumnAtMaxDistanceFromCenter;
    public final int maxDistanceFromEdgeAffectingChanceOfDripstoneColumn;
    public final int maxDistanceFromCenterAffectingHeightBias;

    public DripstoneClusterConfiguration(int floorToCeilingSearchRange, IntProvider height, IntProvider radius,
            int maxStalagmiteStalactiteHeightDiff, int heightDeviation, IntProvider dripstoneBlockLayerThickness,
            FloatProvider density, FloatProvider wetness, float chanceOfDripstoneColumnAtMaxDistanceFromCenter,
            int maxDistanceFromEdgeAffectingChanceOfDripstoneColumn, int maxDistanceFromCenterAffectingHeightBias) {
        this.floorToCeilingSearchRange = floorToCeilingSearchRange;
        this.height = height;
        this.radius = radius;
        this.maxStalagmiteStalactiteHeightDiff = maxStalagmiteStalactiteHeightDiff;
        this.heightDeviation = heightDeviation;
        this.dripstoneBlockLayerThickness = dripstoneBlockLayerThickness;
        this.density = density;
        this.wetness = wetness;
        this.chanceOfDripstoneColumnAtMaxDistanceFromCenter = chanceOfDripstoneColumnAtMaxDistanceFromCenter;
        this.maxDistanceFromEdgeAffectingChanceOfDripstoneColumn = maxDistanceFromEdgeAffectingChanceOfDripstoneColumn;
        this.maxDistanceFromCenterAffectingHeightBias = maxDistanceFromCenterAffectingHeightBias;
    }
}

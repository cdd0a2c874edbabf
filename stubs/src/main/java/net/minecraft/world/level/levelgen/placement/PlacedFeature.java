// Stand-in for Minecraft's PlacedFeature: only the members that the mod calls and the data files it reads from.
package net.minecraft.world.level.levelgen.placement;

/** A configured feature and where it goes. The stand-in runs no placement modifiers: it places at the spot it is given, as a feature without modifiers does. */
public record PlacedFeature(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> feature) {
    /** {"feature": id of a configured feature}; the modifiers in "placement" are left aside. */
    public static final com.mojang.serialization.Codec<PlacedFeature> DIRECT_CODEC =
            net.minecraft.world.level.levelgen.feature.ConfiguredFeature.CODEC.fieldOf("feature").xmap(PlacedFeature::new, PlacedFeature::feature).codec();

    /** A placed feature by its id, with registry ops the registry's own holder. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<PlacedFeature>> CODEC =
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.PLACED_FEATURE);

    /** Places the feature at {@code origin}; whether it placed anything. */
    public boolean place(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos origin) {
        return feature.value().place(level, generator, random, origin);
    }
}

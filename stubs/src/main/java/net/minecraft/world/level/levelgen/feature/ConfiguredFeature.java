// Stand-in for Minecraft's ConfiguredFeature: only the members that the mod calls and the data files it reads from.
package net.minecraft.world.level.levelgen.feature;

/** A kind of feature with its configuration, as a data pack names it. */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
    /** {"type": id of the feature in the feature registry, "config": its configuration in the feature's own codec}. */
    public static final com.mojang.serialization.Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = new com.mojang.serialization.MapCodec<ConfiguredFeature<?, ?>>() {
        @Override
        public <T> com.mojang.serialization.DataResult<ConfiguredFeature<?, ?>> decode(com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> input) {
            T type = input.get("type");
            if (type == null) return com.mojang.serialization.DataResult.error(() -> "Configured feature without type");
            return com.mojang.serialization.Codec.STRING.parse(ops, type).flatMap(id -> {
                Feature<?> feature = net.minecraft.core.registries.BuiltInRegistries.FEATURE.getValue(net.minecraft.resources.Identifier.parse(id));
                if (feature == null) return com.mojang.serialization.DataResult.error(() -> "Unknown feature " + id);
                // A missing "config" is read here as an empty map, while the game's codec fails
                // without it.
                return configured(feature, ops, input.getOrDefault("config", ops.emptyMap()));
            });
        }

        private <FC, T> com.mojang.serialization.DataResult<ConfiguredFeature<?, ?>> configured(Feature<FC> feature, com.mojang.serialization.DynamicOps<T> ops, T config) {
            return feature.configuredCodec().parse(ops, config).map(c -> new ConfiguredFeature<>(feature, c));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<java.util.Map<String, T>> encode(ConfiguredFeature<?, ?> feature, com.mojang.serialization.DynamicOps<T> ops,
                java.util.Map<String, T> out) {
            // Always fails, unlike the game, which writes the type and the config back.
            return com.mojang.serialization.DataResult.error(() -> "A configured feature is not written as data in the stand-in");
        }
    }.codec();

    /** A configured feature by its id, with registry ops the registry's own holder. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<ConfiguredFeature<?, ?>>> CODEC =
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE);

    /** Places the feature at {@code pos} with its configuration; whether it placed anything. */
    public boolean place(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos) {
        return feature.place(new FeaturePlaceContext<>(java.util.Optional.empty(), level, generator, random, pos, config));
    }
}

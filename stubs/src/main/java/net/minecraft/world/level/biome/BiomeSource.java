// Stand-in for Minecraft's BiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
    /** A source as {"type": id of its codec in the biome source registry, ...its own fields}. */
    public static final com.mojang.serialization.Codec<BiomeSource> CODEC = new com.mojang.serialization.MapCodec<BiomeSource>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<BiomeSource> decode(com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> input) {
            T type = input.get("type");
            if (type == null) return com.mojang.serialization.DataResult.error(() -> "Biome source without type");
            return com.mojang.serialization.Codec.STRING.parse(ops, type).flatMap(id -> {
                com.mojang.serialization.MapCodec<? extends BiomeSource> codec =
                        net.minecraft.core.registries.BuiltInRegistries.BIOME_SOURCE.getValue(net.minecraft.resources.Identifier.parse(id));
                if (codec == null) return com.mojang.serialization.DataResult.error(() -> "Unknown biome source type " + id);
                return ((com.mojang.serialization.MapCodec<BiomeSource>) codec).decode(ops, input);
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<java.util.Map<String, T>> encode(BiomeSource source, com.mojang.serialization.DynamicOps<T> ops,
                java.util.Map<String, T> out) {
            com.mojang.serialization.MapCodec<? extends BiomeSource> codec = source.codec();
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BIOME_SOURCE.getKey(codec);
            if (id == null) return com.mojang.serialization.DataResult.error(() -> "Unregistered biome source " + source);
            out.put("type", ops.createString(id.toString()));
            return ((com.mojang.serialization.MapCodec<BiomeSource>) codec).encode(source, ops, out);
        }
    }.codec();

    private java.util.Set<net.minecraft.core.Holder<Biome>> possibleBiomes;

    protected abstract com.mojang.serialization.MapCodec<? extends BiomeSource> codec();

    protected abstract java.util.stream.Stream<net.minecraft.core.Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can give, gathered once. */
    public java.util.Set<net.minecraft.core.Holder<Biome>> possibleBiomes() {
        // Callers can change the cached set, and it is filled without locking, unlike Minecraft,
        // which memoizes an immutable set.
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
        return possibleBiomes;
    }

    /** The biome at quart (4-block) coordinates. */
    public abstract net.minecraft.core.Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}

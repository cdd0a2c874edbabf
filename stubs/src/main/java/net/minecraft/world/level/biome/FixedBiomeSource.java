// Stand-in for Minecraft's FixedBiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

/** One biome everywhere. */
public class FixedBiomeSource extends BiomeSource {
    public static final com.mojang.serialization.MapCodec<FixedBiomeSource> CODEC =
            Biome.CODEC.fieldOf("biome").xmap(FixedBiomeSource::new, s -> s.biome);

    private final net.minecraft.core.Holder<Biome> biome;

    public FixedBiomeSource(net.minecraft.core.Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected java.util.stream.Stream<net.minecraft.core.Holder<Biome>> collectPossibleBiomes() {
        return java.util.stream.Stream.of(biome);
    }

    @Override
    public net.minecraft.core.Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}

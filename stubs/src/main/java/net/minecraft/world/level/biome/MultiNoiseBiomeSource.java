// Stand-in for Minecraft's MultiNoiseBiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

/** Chooses the biome whose climate point lies nearest to the sampled climate. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final java.util.List<com.mojang.datafixers.util.Pair<Climate.TargetPoint, net.minecraft.core.Holder<Biome>>> biomes;

    public MultiNoiseBiomeSource(java.util.List<com.mojang.datafixers.util.Pair<Climate.TargetPoint, net.minecraft.core.Holder<Biome>>> biomes) {
        this.biomes = java.util.List.copyOf(biomes);
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends BiomeSource> codec() {
        // Throws here, so this source can't be encoded through BiomeSource.CODEC; Minecraft
        // registers a codec for it.
        throw new UnsupportedOperationException("the stand-in registers no multi-noise codec");
    }

    @Override
    protected java.util.stream.Stream<net.minecraft.core.Holder<Biome>> collectPossibleBiomes() {
        return biomes.stream().map(com.mojang.datafixers.util.Pair::getSecond);
    }

    @Override
    public net.minecraft.core.Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    /** The biome nearest to this climate. */
    public net.minecraft.core.Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        net.minecraft.core.Holder<Biome> best = null;
        long bestD = Long.MAX_VALUE;
        for (var e : biomes) {
            long d = e.getFirst().distanceSq(target);
            if (d < bestD) { bestD = d; best = e.getSecond(); }
        }
        if (best == null) throw new IllegalStateException("a multi-noise source without biomes");
        return best;
    }
}

// Stand-in for Minecraft's BiomeSource: only the members that the mod calls.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
    private java.util.Set<net.minecraft.core.Holder<Biome>> possibleBiomes;

    protected abstract com.mojang.serialization.MapCodec<? extends BiomeSource> codec();

    protected abstract java.util.stream.Stream<net.minecraft.core.Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can give, gathered once. */
    public java.util.Set<net.minecraft.core.Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
        return possibleBiomes;
    }

    /** The biome at quart (4-block) coordinates. */
    public abstract net.minecraft.core.Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}

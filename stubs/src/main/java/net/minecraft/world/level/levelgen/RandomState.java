// Stand-in for Minecraft's RandomState: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

/** The noises of one world seed. The stand-in generates no terrain: its final density is solid nowhere. */
public class RandomState {
    private final NoiseRouter router = new NoiseRouter(DensityFunctions.constant(-1.0));

    public NoiseRouter router() { return router; }

    /** The noises for these settings and this seed; the stand-in makes its neutral noises. */
    public static RandomState create(NoiseGeneratorSettings settings,
            net.minecraft.core.HolderGetter<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> noises, long seed) {
        // Ignores all arguments, so every seed gives the same noises, unlike the game.
        return new RandomState();
    }

    private final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters>,
            net.minecraft.world.level.levelgen.synth.NormalNoise> noises = new java.util.HashMap<>();

    /** The noise of the given parameters, made once per seed. */
    public net.minecraft.world.level.levelgen.synth.NormalNoise getOrCreateNoise(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> key) {
        // Ignores the key's parameters, while the game builds the noise from them and the seed.
        return noises.computeIfAbsent(key, k -> new net.minecraft.world.level.levelgen.synth.NormalNoise());
    }

    private final net.minecraft.world.level.biome.Climate.Sampler sampler = new net.minecraft.world.level.biome.Climate.Sampler() { };

    public net.minecraft.world.level.biome.Climate.Sampler sampler() { return sampler; }
}

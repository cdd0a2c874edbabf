// Stand-in for Minecraft's NoiseBasedChunkGenerator: only the members that the mod calls.
// Final in the game; the mod opens it with META-INF/accesstransformer.cfg.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final net.minecraft.core.Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(net.minecraft.core.Holder<NoiseGeneratorSettings> settings) {
        this.settings = settings;
    }

    public NoiseBasedChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource, net.minecraft.core.Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public net.minecraft.core.Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
}

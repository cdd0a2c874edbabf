// Stand-in for Minecraft's NoiseGeneratorSettings: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, net.minecraft.world.level.block.state.BlockState defaultBlock,
        net.minecraft.world.level.block.state.BlockState defaultFluid, boolean aquifersEnabled) {
    /** Noise settings by their id in the noise settings registry (the stand-in reads no inline settings). */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<NoiseGeneratorSettings>> CODEC =
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.NOISE_SETTINGS);
}

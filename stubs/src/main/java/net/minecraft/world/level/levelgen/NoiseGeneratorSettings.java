// Stand-in for Minecraft's NoiseGeneratorSettings: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, net.minecraft.world.level.block.state.BlockState defaultBlock,
        net.minecraft.world.level.block.state.BlockState defaultFluid, boolean aquifersEnabled) {
}

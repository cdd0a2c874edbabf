// Stand-in for Minecraft's ConfiguredFeature: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<T, U> {
}

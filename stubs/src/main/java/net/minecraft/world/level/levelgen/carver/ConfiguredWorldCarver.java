// Stand-in for Minecraft's ConfiguredWorldCarver: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

/** A carver with its settings, as a configured_carver entry names them. */
public record ConfiguredWorldCarver<T>(WorldCarver<T> worldCarver, T config) {
}

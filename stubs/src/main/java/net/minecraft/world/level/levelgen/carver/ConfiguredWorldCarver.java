// Stand-in for Minecraft's ConfiguredWorldCarver: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

public class ConfiguredWorldCarver<T> {
}

// Stand-in for Minecraft's DripstoneClusterConfiguration: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public class DripstoneClusterConfiguration {
}

// Stand-in for Minecraft's LegacyRandomSource: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource {
}

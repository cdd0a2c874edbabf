// Stand-in for Minecraft's PlacedFeature: only the members that the mod calls.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}

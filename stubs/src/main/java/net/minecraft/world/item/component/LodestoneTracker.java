// Stand-in for Minecraft's LodestoneTracker: where a compass points.
package net.minecraft.world.item.component;

public record LodestoneTracker(java.util.Optional<net.minecraft.core.GlobalPos> target, boolean tracked) {
}

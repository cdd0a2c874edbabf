// Stand-in for Minecraft's ClockTimeMarkers: only the members that the mod calls.
package net.minecraft.world.clock;

public class ClockTimeMarkers {
}

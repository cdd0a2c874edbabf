// Stand-in for Minecraft's ClockTimeMarker: only the members that the mod calls.
package net.minecraft.world.clock;

/** A named time of day on a clock (ticks into a 24000-tick day). */
public record ClockTimeMarker(String name, int dayTime) {
}

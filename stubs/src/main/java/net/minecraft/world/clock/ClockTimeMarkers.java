// Stand-in for Minecraft's ClockTimeMarkers: only the members that the mod calls.
package net.minecraft.world.clock;

/** The time markers of the overworld clock, as the time command names them. */
public class ClockTimeMarkers {
    public static final ClockTimeMarker DAY = new ClockTimeMarker("day", 1000);
    public static final ClockTimeMarker NIGHT = new ClockTimeMarker("night", 13000);
}

// Stand-in for Minecraft's ClockState: only the members that the mod calls.
package net.minecraft.world.clock;

public class ClockState {
}

// Stand-in for Minecraft's PackedClockStates: only the members that the mod calls.
package net.minecraft.world.clock;

public class PackedClockStates {
}

// Stand-in for Minecraft's WorldClock: only the members that the mod calls.
package net.minecraft.world.clock;

public class WorldClock {
}

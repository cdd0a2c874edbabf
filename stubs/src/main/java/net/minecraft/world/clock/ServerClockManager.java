// Stand-in for Minecraft's ServerClockManager: only the members that the mod calls.
package net.minecraft.world.clock;

public class ServerClockManager {
}

// Stand-in for Minecraft's ScheduledTickAccess: only the members that the mod calls.
package net.minecraft.world.level;

public class ScheduledTickAccess {
}

// Stand-in for Minecraft's Timeline: only the members that the mod calls.
package net.minecraft.world.timeline;

public class Timeline {
}

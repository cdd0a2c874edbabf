// Stand-in for Minecraft's TickTask: only the members that the mod calls.
package net.minecraft.server;

public class TickTask {
}

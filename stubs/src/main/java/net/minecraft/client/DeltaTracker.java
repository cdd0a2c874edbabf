// Stand-in for Minecraft's DeltaTracker: only the members that the mod calls.
package net.minecraft.client;

public class DeltaTracker {
}

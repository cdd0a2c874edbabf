// Stand-in for Minecraft's DeltaTracker: only the members that the mod calls.
package net.minecraft.client;

/** How far the client is between two ticks; always at a tick here. */
public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0.0F; }
    public float getGameTimeDeltaTicks() { return 1.0F; }
}

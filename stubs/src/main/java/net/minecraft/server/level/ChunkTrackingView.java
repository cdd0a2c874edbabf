// Stand-in for Minecraft's ChunkTrackingView: only the members that the mod calls.
package net.minecraft.server.level;

public class ChunkTrackingView {
}

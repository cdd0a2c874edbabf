// Stand-in for Minecraft's ServerChunkCache: only the members that the mod calls.
package net.minecraft.server.level;

public class ServerChunkCache {
}

// Stand-in for Minecraft's ClientboundSetChunkCacheRadiusPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetChunkCacheRadiusPacket {
}

// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}

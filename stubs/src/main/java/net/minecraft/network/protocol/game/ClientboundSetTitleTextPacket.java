// Stand-in for Minecraft's ClientboundSetTitleTextPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}

// Stand-in for Minecraft's ClientboundBlockUpdatePacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}

// Stand-in for Minecraft's ClientboundAddEntityPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}

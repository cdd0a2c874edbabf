// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}

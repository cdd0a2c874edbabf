// Stand-in for Minecraft's ClientboundSetEntityDataPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityDataPacket {
}

// Stand-in for Minecraft's ClientboundSetHeldSlotPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetHeldSlotPacket {
}

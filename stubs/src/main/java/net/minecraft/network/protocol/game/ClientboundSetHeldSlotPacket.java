// Stand-in for Minecraft's ClientboundSetHeldSlotPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

/** Tells the client which hotbar slot is held. */
public class ClientboundSetHeldSlotPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetHeldSlotPacket(int slot) { this.slot = slot; }

    public int slot() { return slot; }
}

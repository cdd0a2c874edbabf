// Stand-in for Minecraft's ClientboundSetChunkCacheRadiusPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

/** Tells a client how far around it chunks are sent. */
public class ClientboundSetChunkCacheRadiusPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int radius;

    public ClientboundSetChunkCacheRadiusPacket(int radius) {
        this.radius = radius;
    }

    public int radius() { return radius; }
}

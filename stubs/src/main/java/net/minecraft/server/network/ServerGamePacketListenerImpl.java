// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members that the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. There is no network here: packets are dropped, and the latency is 0. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    public int latency() {
        return 0;
    }

    /**
     * The payload types that the client on the other side handles, as the two sides agree on them when it joins:
     * none while no client is joined (a player whose client has none of the mod's client side).
     */
    public java.util.Set<net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>> channels = java.util.Set.of();

    /** Whether the other side handles this payload type. */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    /** Closes the connection with a reason; with no network, the player simply counts as gone. */
    public void disconnect(net.minecraft.network.chat.Component reason) {
        player.disconnect();
    }

    /**
     * Moves the player directly; Minecraft's method also sends the new position to the client and
     * waits for it to confirm.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }
}

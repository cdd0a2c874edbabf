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

    /** Whether the other side handles this payload type; the console client has every payload. */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return true;
    }

    /** Closes the connection with a reason; with no network, the player simply counts as gone. */
    public void disconnect(net.minecraft.network.chat.Component reason) {
        player.disconnect();
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }
}

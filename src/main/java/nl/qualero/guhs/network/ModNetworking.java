/*
 * Offers one static helper that sends any custom payload to a single player through NeoForge's
 * PacketDistributor, so callers need not use it directly.
 */
package nl.qualero.guhs.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Het versturen van eigen pakketjes naar een speler. */
public final class ModNetworking {

    private ModNetworking() {}

    /** Stuurt een pakketje naar deze speler. */
    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}

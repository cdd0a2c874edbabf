// Stand-in for NeoForge's PacketDistributor: only the members that the mod calls.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Sends payloads from the server to players. There is no network here: each payload goes to
 * {@link #delivery}, which the host sets to hand it on to a client (it drops them by default).
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    /** Where a payload for a player goes. */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> delivery = (p, m) -> { };

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        // Each payload goes to delivery separately and in order, whereas NeoForge sends any extra
        // payloads with the first in one bundle packet.
        delivery.accept(player, payload);
        for (CustomPacketPayload m : more) delivery.accept(player, m);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) sendToPlayer(p, payload, more);
    }

    /** To every player near enough to see the entity; here every player in its level. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (!(entity.level() instanceof ServerLevel sl)) return;
        for (ServerPlayer p : sl.players()) if (p != entity) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        sendToPlayersTrackingEntity(entity, payload, more);
        if (entity instanceof ServerPlayer p) sendToPlayer(p, payload, more);
    }
}

/*
 * Carries raid-week state as a single CompoundTag from server to client. register ties the Staat
 * payload type and codec to a handler that forwards each received tag to ontvanger. ontvanger does
 * nothing until it is replaced. stuur counts every call but only sends when the player has a
 * connection.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De raidweek-staat naar de client.
 */
public final class Z8RaidPayloads {
    /**
     * Replace this on the receiving side to act on incoming tags; the default ignores them.
     */
    public static Consumer<CompoundTag> ontvanger = t -> {};

    /** Telt verstuurde pakketjes. */
    public static int verstuurd;

    private Z8RaidPayloads() {
    }

    static void register(PayloadRegistrar r) {
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (Staat m, IPayloadContext c) -> ontvanger.accept(m.t()));
    }

    static void stuur(ServerPlayer p, CompoundTag t) {
        // Incremented before the connection check, so it counts send attempts, not delivered
        // packets.
        verstuurd++;
        // Spelers zonder verbinding (bv. in tests) krijgen niets.
        if (p.connection != null) PacketDistributor.sendToPlayer(p, new Staat(t));
    }

    public record Staat(CompoundTag t) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Staat> TYPE =
            new CustomPacketPayload.Type<>(Guhs.id("vr_z8raid"));
        /**
         * The wire format is just the one compound tag, encoded and decoded through Staat::t and
         * Staat::new.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Staat> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Staat::t, Staat::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

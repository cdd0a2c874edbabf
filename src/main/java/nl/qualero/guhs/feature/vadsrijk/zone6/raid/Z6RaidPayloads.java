/*
 * Sends a server-side CompoundTag to one player as a custom play-to-client payload and passes each
 * received tag to a replaceable client callback. register must run during payload registration so
 * that the Staat type and its codec exist. stuur counts every call and sends only when the player
 * has a connection. The client handler reads ontvanger at the moment a payload arrives.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Stuurt de raid-staat van de server naar de client (per speler). */
public final class Z6RaidPayloads {
    /**
     * The default does nothing, so tags that arrive before a receiver is assigned are ignored.
     */
    public static Consumer<CompoundTag> ontvanger = staat -> {};

    /** Aantal verstuurde payloads. */
    public static int verstuurd;

    private Z6RaidPayloads() {
    }

    static void register(PayloadRegistrar r) {
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (p, ctx) -> ontvanger.accept(p.t()));
    }

    /** Stuurt de huidige staat naar de speler. */
    static void stuur(ServerPlayer speler, CompoundTag tag) {
        // This counts before the connection check, so calls for players without a connection are
        // counted but not sent.
        verstuurd++;
        if (speler.connection != null) {
            PacketDistributor.sendToPlayer(speler, new Staat(tag));
        }
    }

    public record Staat(CompoundTag t) implements CustomPacketPayload {
        public static final Type<Staat> TYPE = new Type<>(Guhs.id("vr_z6raid"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Staat> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Staat::t, Staat::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

/*
 * Declares the dream shop's two network messages and registers their handlers. Open carries the
 * shop state as a compound tag from server to client; Koop carries an offer id from client to
 * server. On the client, each Open goes to the replaceable opener hook, which must be set there
 * for anything to appear. On the server, each Koop goes to DroomWinkel.opKoop together with the
 * sending player.
 */
package nl.qualero.guhs.feature.droomwinkel;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Netwerkberichten van de droomwinkel: de stand naar de client, een aankoop terug. */
public final class DroomWinkelPayloads {

    private DroomWinkelPayloads() {
    }

    /** Opent of ververst de winkel op de client. Standaard doet dat niets. */
    public static volatile Consumer<Open> opener = p -> {};

    static void register(PayloadRegistrar registrar) {
        // The handler reads opener when each message arrives, so replacing opener later takes
        // effect for the next Open.
        registrar.playToClient(Open.TYPE, Open.STREAM_CODEC, (Open p, IPayloadContext c) -> opener.accept(p));
        registrar.playToServer(Koop.TYPE, Koop.STREAM_CODEC, (Koop k, IPayloadContext c) -> {
            // A context whose player is not a ServerPlayer is ignored. The id reaches opKoop
            // exactly as the client sent it.
            if (c.player() instanceof ServerPlayer sp) DroomWinkel.opKoop(sp, k.id());
        });
    }

    /** De stand van de winkel (zie {@link DroomWinkel#stand}). */
    public record Open(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("droomwinkel_open"));
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Open::data, Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De speler koopt het aanbod met dit id. */
    public record Koop(String id) implements CustomPacketPayload {
        public static final Type<Koop> TYPE = new Type<>(Guhs.id("droomwinkel_koop"));
        public static final StreamCodec<FriendlyByteBuf, Koop> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), Koop::id, Koop::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

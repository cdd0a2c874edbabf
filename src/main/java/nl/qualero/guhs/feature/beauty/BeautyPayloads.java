/*
 * Defines the one BeUTY message, sent from server to client with an NPC id and a compound tag, and
 * registers how clients receive it. The codec writes the id as a VarInt followed by the tag. The
 * client handler defers to BeautyClient.open.
 */
package nl.qualero.guhs.feature.beauty;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.beauty.client.BeautyClient;

/** Netwerkberichten van BeUTY: de server laat de client een scherm openen of sluiten. */
public final class BeautyPayloads {

    private BeautyPayloads() {}

    static void register(PayloadRegistrar registrar) {
        // The handler runs on the client only, so the client class is only loaded there.
        registrar.playToClient(Open.TYPE, Open.STREAM_CODEC,
                (Open o, IPayloadContext c) -> c.enqueueWork(() -> BeautyClient.open(o)));
    }

    /** Opent het scherm {@code Mode} ("lobby", "dress" of "close") voor de NPC met deze id. */
    public record Open(int npcId, CompoundTag data) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("beauty_open"));
        /**
         * The order in composite is the wire order, id first and then the tag, so both sides must
         * be built with the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Open::npcId, ByteBufCodecs.COMPOUND_TAG, Open::data, Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

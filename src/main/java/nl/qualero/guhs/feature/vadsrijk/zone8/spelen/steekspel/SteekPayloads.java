/*
 * Carries the joust game state from server to client as one NBT compound: register binds the Staat
 * type and codec so each received tag goes to the replaceable ontvanger consumer, and stuur wraps
 * a tag in Staat for the shared sender.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPayloads;

/**
 * Pakket met de spelstaat van het steekspel, van server naar client.
 */
public final class SteekPayloads {
    /** Ontvanger aan de clientkant; doet standaard niets. */
    public static Consumer<CompoundTag> ontvanger = t -> {};

    private SteekPayloads() {}

    public static void register(PayloadRegistrar r) {
        // The lambda reads ontvanger when each packet arrives, so a client handler assigned after
        // registration still receives packets.
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (m, c) -> ontvanger.accept(m.tag()));
    }

    static void stuur(ServerPlayer p, CompoundTag t) {
        SpelPayloads.stuur(p, new Staat(t));
    }

    /** De hele spelstaat in een {@link CompoundTag}. */
    public record Staat(CompoundTag tag) implements CustomPacketPayload {
        /**
         * Both sides must register this same id for the packet to be matched.
         */
        public static final Type<Staat> TYPE = new Type<>(Guhs.id("vr_z8_steek"));
        /**
         * Only the tag goes on the wire; Staat adds no fields of its own.
         */
        public static final StreamCodec<ByteBuf, Staat> STREAM_CODEC
                = ByteBufCodecs.TRUSTED_COMPOUND_TAG.map(Staat::new, Staat::tag);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

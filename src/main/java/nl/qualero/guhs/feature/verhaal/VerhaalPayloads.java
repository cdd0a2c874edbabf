/*
 * Defines the four story network messages and registers their handlers. Gesprek and Speel go from
 * server to client and are handed to the replaceable gesprek and speler consumers, which do
 * nothing until client code assigns them; Keuze and Klik go from client to server and are passed
 * to Praat.antwoord and Cutscenes.klik with the sending server player. Each record pairs a Type id
 * made with Guhs.id with a StreamCodec that writes its fields in the listed order.
 */
package nl.qualero.guhs.feature.verhaal;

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

/** Netwerkberichten van het verhaal: gesprekken en scènes naar de client, keuzes en klikken terug. */
public final class VerhaalPayloads {

    private VerhaalPayloads() {
    }

    /** Toont een gesprek op de client (lege data = scherm dicht). Standaard doet dat niets. */
    public static volatile Consumer<Gesprek> gesprek = g -> {};
    /** Speelt een scène af op de client. Standaard doet dat niets. */
    public static volatile Consumer<Speel> speler = s -> {};

    static void register(PayloadRegistrar registrar) {
        // The handler reads the current consumer when each message arrives, so replacing it takes
        // effect from the next message on.
        registrar.playToClient(Gesprek.TYPE, Gesprek.STREAM_CODEC,
                (Gesprek g, IPayloadContext c) -> gesprek.accept(g));
        registrar.playToClient(Speel.TYPE, Speel.STREAM_CODEC,
                (Speel s, IPayloadContext c) -> speler.accept(s));
        registrar.playToServer(Keuze.TYPE, Keuze.STREAM_CODEC,
                (Keuze k, IPayloadContext c) -> {
                    // Contexts without a server player are ignored; the choice number goes on
                    // exactly as the client sent it, with no range check here.
                    if (c.player() instanceof ServerPlayer sp) Praat.antwoord(sp, null, k.keuze());
                });
        registrar.playToServer(Klik.TYPE, Klik.STREAM_CODEC,
                (Klik k, IPayloadContext c) -> {
                    // Both flags travel in one message and are forwarded together.
                    if (c.player() instanceof ServerPlayer sp) Cutscenes.klik(sp, k.klik(), k.ingedrukt());
                });
    }

    /** De gegevens van een gesprek (zie {@link Praat}). */
    public record Gesprek(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Gesprek> TYPE = new Type<>(Guhs.id("verhaal_gesprek"));
        /**
         * The whole compound is sent, so an empty one arrives empty and still means the screen
         * closes.
         */
        public static final StreamCodec<FriendlyByteBuf, Gesprek> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Gesprek::data, Gesprek::new);

        /**
         * Returns the shared TYPE, which the registrar uses to match this payload to its codec and
         * handler.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Het antwoord van de speler: het nummer van de keuze, of -1 zonder keuze. */
    public record Keuze(int keuze) implements CustomPacketPayload {
        public static final Type<Keuze> TYPE = new Type<>(Guhs.id("verhaal_keuze"));
        /**
         * INT is a fixed four-byte int, so -1 for no choice arrives unchanged.
         */
        public static final StreamCodec<FriendlyByteBuf, Keuze> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, Keuze::keuze, Keuze::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tijdens een scène, van de client: een klik (verder na een pauze) en of de toets ingedrukt is (overslaan). */
    public record Klik(boolean klik, boolean ingedrukt) implements CustomPacketPayload {
        public static final Type<Klik> TYPE = new Type<>(Guhs.id("verhaal_klik"));
        /**
         * klik is written and read first, then ingedrukt, matching the constructor's order.
         */
        public static final StreamCodec<FriendlyByteBuf, Klik> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Klik::klik, ByteBufCodecs.BOOL, Klik::ingedrukt, Klik::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een scène om af te spelen. */
    public record Speel(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Speel> TYPE = new Type<>(Guhs.id("verhaal_speel"));
        /**
         * Like Gesprek, the whole scene compound travels as one tag.
         */
        public static final StreamCodec<FriendlyByteBuf, Speel> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Speel::data, Speel::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

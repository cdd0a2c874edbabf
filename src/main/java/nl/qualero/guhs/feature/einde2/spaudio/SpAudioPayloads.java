/*
 * Defines three server-to-client payloads for sponsguh audio: the area, a long moment and a tune.
 * Each has a type id, a stream codec and a handler that writes the received value into a static
 * volatile field. Handlers only overwrite, so a newer packet replaces an older one and nothing is
 * queued. register adds all three as client-bound; wisClient restores the defaults of empty area,
 * no moment and no tune.
 */
package nl.qualero.guhs.feature.einde2.spaudio;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Server→client-pakketjes voor sponsguh-audio: het <b>muziekgebied</b> van de
 * speler, een <b>lang verhaalmoment</b> en een <b>deuntje</b>. De client
 * bewaart de laatst ontvangen waarden in de {@code client*}-velden.
 */
public final class SpAudioPayloads {

    /** Het muziekgebied van de speler (of {@code ""} = geen sponsguh-muziek). */
    public record Plek(String gebied) implements CustomPacketPayload {

        public static final Type<Plek> TYPE = new Type<>(Guhs.id("einde2_sp_audio_plek"));
        /**
         * The area name is limited to 16 characters; the longest known area, schelpenstad, has 12.
         */
        public static final StreamCodec<ByteBuf, Plek> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), Plek::gebied, Plek::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Plek p, IPayloadContext context) {
            // The volatile field makes this write visible to threads that read it later.
            clientPlek = p.gebied();
        }
    }

    /** Start een lang verhaalmoment. */
    public record Moment(String naam, int fade, boolean lied) implements CustomPacketPayload {

        public static final Type<Moment> TYPE = new Type<>(Guhs.id("einde2_sp_audio_moment"));
        /**
         * The fields are written in the composite's order (name of at most 64 characters, fade as
         * a varint, song flag), and Moment::new takes them in that same order.
         */
        public static final StreamCodec<ByteBuf, Moment> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Moment::naam,
                ByteBufCodecs.VAR_INT, Moment::fade,
                ByteBufCodecs.BOOL, Moment::lied, Moment::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Moment p, IPayloadContext context) {
            // The whole record is stored, so a reader gets name, fade and flag together.
            clientMoment = p;
        }
    }

    /** Start een deuntje, eventueel herhalend. */
    public record Deuntje(String naam, boolean herhaal) implements CustomPacketPayload {

        public static final Type<Deuntje> TYPE = new Type<>(Guhs.id("einde2_sp_audio_deuntje"));
        /**
         * Name first, then the repeat flag, matching the Deuntje constructor.
         */
        public static final StreamCodec<ByteBuf, Deuntje> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Deuntje::naam,
                ByteBufCodecs.BOOL, Deuntje::herhaal, Deuntje::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Deuntje p, IPayloadContext context) {
            clientDeuntje = p;
        }
    }

    /** De laatste plek-wijzing voor de client ({@code ""} = geen). */
    public static volatile String clientPlek = "";

    /** Het laatst ontvangen verhaalmoment. */
    public static volatile Moment clientMoment;

    /** Het laatst ontvangen deuntje. */
    public static volatile Deuntje clientDeuntje;

    /** Wis de ontvangen clienttoestand. */
    public static void wisClient() {
        // Resets each field to the same default it is declared with.
        clientPlek = "";
        clientMoment = null;
        clientDeuntje = null;
    }

    static void register(PayloadRegistrar registrar) {
        // playToClient makes each type valid only for the server-to-client direction, handled by
        // the matching static handle method.
        registrar.playToClient(Plek.TYPE, Plek.STREAM_CODEC, Plek::handle);
        registrar.playToClient(Moment.TYPE, Moment.STREAM_CODEC, Moment::handle);
        registrar.playToClient(Deuntje.TYPE, Deuntje.STREAM_CODEC, Deuntje::handle);
    }

    private SpAudioPayloads() {
    }
}

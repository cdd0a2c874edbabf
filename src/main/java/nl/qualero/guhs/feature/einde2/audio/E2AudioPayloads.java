package nl.qualero.guhs.feature.einde2.audio;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De pakketten waarmee de server de client vertelt welk gebied en welk moment er klinkt. Het geluid zelf
 * speelt de client af.
 */
public final class E2AudioPayloads {
    private E2AudioPayloads() {}

    /** Waar de speler staat. */
    public record Plek(String gebied) implements CustomPacketPayload {
        public static final Type<Plek> TYPE = new Type<>(Guhs.id("einde2_audio_plek"));
        public static final StreamCodec<ByteBuf, Plek> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(16), Plek::gebied, Plek::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Plek p, IPayloadContext context) {
            // The handlers only store the value; playback reads these fields elsewhere.
            clientPlek = p.gebied();
        }
    }

    /** Een moment, met de fade in ticks. */
    public record Moment(String naam, int fade) implements CustomPacketPayload {
        public static final Type<Moment> TYPE = new Type<>(Guhs.id("einde2_audio_moment"));
        public static final StreamCodec<ByteBuf, Moment> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Moment::naam,
                ByteBufCodecs.VAR_INT, Moment::fade,
                Moment::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Moment p, IPayloadContext context) {
            clientMoment = p;
        }
    }

    // De stand aan de clientkant.

    /** Het gebied van de speler aan de clientkant; leeg als er geen is. */
    public static volatile String clientPlek = "";

    /** Het laatst ontvangen moment, of null. */
    public static volatile Moment clientMoment;

    /** Wist de stand aan de clientkant. */
    public static void wisClient() {
        // Reset to an empty string rather than null, which matches the meaning "no area".
        clientPlek = "";
        clientMoment = null;
    }

    static void register(PayloadRegistrar registrar) {
        // Both payloads travel only from server to client.
        registrar.playToClient(Plek.TYPE, Plek.STREAM_CODEC, (payload, context) -> Plek.handle(payload, context));
        registrar.playToClient(Moment.TYPE, Moment.STREAM_CODEC, (payload, context) -> Moment.handle(payload, context));
    }
}

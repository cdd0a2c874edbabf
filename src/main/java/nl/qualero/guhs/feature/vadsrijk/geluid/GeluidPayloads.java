package nl.qualero.guhs.feature.vadsrijk.geluid;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/**
 * Payloads voor het Vadsrijk-geluid. De soort is een woord, geen enum.
 */
public final class GeluidPayloads {

    /** Speel een geluid: soort en naam. */
    public record Speel(String soort, String naam) implements CustomPacketPayload {
        /**
         * Server and client must both use this id to register and receive the payload.
         */
        public static final Type<Speel> TYPE = new Type<>(Guhs.id("vr_geluid_speel"));
        /**
         * On the wire soort comes first, then naam. Both sides read in this order.
         */
        public static final StreamCodec<ByteBuf, Speel> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Speel::soort,
                ByteBufCodecs.STRING_UTF8, Speel::naam,
                Speel::new);
        /**
         * Returns the shared TYPE, so sending and registration see one type.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Ontvanger van {@link Speel}; standaard doet hij niets. */
    public static volatile Consumer<Speel> speel = p -> {};

    /**
     * Holds only static members and is never instantiated.
     */
    private GeluidPayloads() {}
}

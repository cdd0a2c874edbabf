/*
 * Defines three ambience payloads, each with its own type id and stream codec, and one replaceable
 * handler field per payload. The handler fields start as no-ops and can be swapped at run time.
 * Drakenpas.start sends DraakPas to every player within 260 blocks of the middle of the route.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/**
 * Netwerkberichten voor de wereldsfeer, met een vervangbare handler per bericht.
 */
public final class SfeerPayloads {
    /** Vlaggen van de wereldsfeer. */
    public record Vlaggen(boolean opperzwam) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Vlaggen> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_wereld_sfeer_vlaggen"));
        /**
         * Encoded as a single boolean and read back through the record constructor.
         */
        public static final StreamCodec<ByteBuf, Vlaggen> STREAM_CODEC =
                ByteBufCodecs.BOOL.map(Vlaggen::new, Vlaggen::opperzwam);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Forceert een sfeer, aangeduid met {@code wat}. */
    public record Forceer(String wat) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Forceer> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_wereld_sfeer_forceer"));
        /**
         * Written as one UTF-8 string.
         */
        public static final StreamCodec<ByteBuf, Forceer> STREAM_CODEC =
                ByteBufCodecs.STRING_UTF8.map(Forceer::new, Forceer::wat);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een drakenpas in de buurt: entity-id van de draak en de duur in {@code ticks}. */
    public record DraakPas(int draak, int ticks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DraakPas> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_wereld_sfeer_draakpas"));
        /**
         * Two variable-length ints in the order draak then ticks; decoding passes them to the
         * constructor in that same order.
         */
        public static final StreamCodec<ByteBuf, DraakPas> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, DraakPas::draak, ByteBufCodecs.VAR_INT, DraakPas::ticks, DraakPas::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Volatile, so a handler assigned on one thread is seen by any thread that later reads the
     * field. Calling a handler before it is replaced does nothing.
     */
    public static volatile Consumer<Vlaggen> vlaggen = p -> {};
    public static volatile Consumer<Forceer> forceer = p -> {};
    public static volatile Consumer<DraakPas> draakPas = p -> {};

    private SfeerPayloads() {
    }
}

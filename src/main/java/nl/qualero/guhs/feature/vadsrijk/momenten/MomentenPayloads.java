/*
 * Defines the two server-to-client wave packets. GolfKomt carries a tick count and GolfStart
 * carries four doubles that become a GolfBaan. registreer binds each packet type to its codec and
 * a handler. Each handler passes the payload to a replaceable static consumer. Until client code
 * assigns those consumers, received packets are ignored.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** S→C-pakketten van de MOMENTEN: de golf-regie (komt/start) op één plek. */
public final class MomentenPayloads {

    /** Ontvangers aan de client-kant; standaard doen ze niets. */
    public static Consumer<GolfKomt> komtOntvanger = g -> {};
    /**
     * Receives GolfStart payloads; a no-op until client code assigns it.
     */
    public static Consumer<GolfStart> startOntvanger = g -> {};

    /**
     * Only static members and nested records are used, so no instances.
     */
    private MomentenPayloads() {
    }

    /**
     * The handlers read komtOntvanger and startOntvanger on each packet, not at registration, so a
     * consumer assigned later still takes effect.
     */
    static void registreer(PayloadRegistrar r) {
        r.playToClient(GolfKomt.TYPE, GolfKomt.STREAM_CODEC,
                (GolfKomt g, IPayloadContext c) -> komtOntvanger.accept(g));
        r.playToClient(GolfStart.TYPE, GolfStart.STREAM_CODEC,
                (GolfStart g, IPayloadContext c) -> startOntvanger.accept(g));
    }

    /** Aankondiging dat er een golf komt. */
    public record GolfKomt(int ticks) implements CustomPacketPayload {
        public static final Type<GolfKomt> TYPE = new Type<>(Guhs.id("vr_momenten_golf_komt"));
        /**
         * Written as a VarInt: 100 ticks fits in one byte, 1200 needs two.
         */
        public static final StreamCodec<ByteBuf, GolfKomt> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(GolfKomt::new, GolfKomt::ticks);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Start van een golf, met de gegevens voor de {@link GolfBaan}. */
    public record GolfStart(double tx, double tz, double afstand, double rMax)
            implements CustomPacketPayload {
        public static final Type<GolfStart> TYPE = new Type<>(Guhs.id("vr_momenten_golf_start"));
        /**
         * The four doubles are written and read in this order, tx, tz, afstand, rMax, for 32 bytes
         * in all; reordering breaks decoding.
         */
        public static final StreamCodec<ByteBuf, GolfStart> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.DOUBLE, GolfStart::tx,
                ByteBufCodecs.DOUBLE, GolfStart::tz,
                ByteBufCodecs.DOUBLE, GolfStart::afstand,
                ByteBufCodecs.DOUBLE, GolfStart::rMax,
                GolfStart::new);

        /**
         * Builds a new GolfBaan from the four received values on each call.
         */
        public GolfBaan baan() {
            return new GolfBaan(tx, tz, afstand, rMax);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

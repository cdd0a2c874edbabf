/*
 * Declares the city's server-to-client packets and routes them to swappable client callbacks. Each
 * record carries a Type id and a StreamCodec that writes its ints as varints in component order.
 * registreer binds each type to a handler that forwards to the matching static Consumer. stuur
 * sends a payload through KernPayloads and tolerates absent connections and send errors.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;

/**
 * Payloads van de zone 7-stad naar de client.
 */
public final class StadPayloads {

    private StadPayloads() {
    }

    public record Parade(int x) implements CustomPacketPayload {
        public static final Type<Parade> TYPE =
                new Type<>(Guhs.id("vw_z7stad_parade"));
        public static final StreamCodec<ByteBuf, Parade> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Parade::new, Parade::x);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Wijkenlicht en vlaggen van de eigen stad. */
    public record Staat(int licht, int vlaggen) implements CustomPacketPayload {
        public static final Type<Staat> TYPE =
                new Type<>(Guhs.id("vw_z7stad_staat"));
        /**
         * Order on the wire is licht, then vlaggen.
         */
        public static final StreamCodec<ByteBuf, Staat> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Staat::licht,
                        ByteBufCodecs.VAR_INT, Staat::vlaggen,
                        Staat::new);

        /** 2 bits per wijk, in Z7Wijken-volgorde. */
        public int wijk(int wijk) {
            // Inverse of the packing in StadData.staat; for licht 17, wijk(2) is (17 >> 4) & 3 =
            // 1.
            return (licht >> (wijk * 2)) & 3;
        }

        public boolean vlag(int bit) {
            // Returns true if any bit of the mask is set, so passing an OR of several flags tests
            // whether any one of them is on.
            return (vlaggen & bit) != 0;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Distinct powers of two, so flags can be OR'd into Staat.vlaggen without overlapping.
     */
    public static final int VOL = 1;
    public static final int BRUG = 2;
    public static final int POORTWACHTER = 4;
    public static final int TRAM = 8;
    public static final int KLOK = 16;
    public static final int TRAMRIT = 32;

    public record Ontwaak(int ticks) implements CustomPacketPayload {
        public static final Type<Ontwaak> TYPE =
                new Type<>(Guhs.id("vw_z7stad_ontwaak"));
        public static final StreamCodec<ByteBuf, Ontwaak> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Ontwaak::new, Ontwaak::ticks);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Brug(int wacht, int ticks) implements CustomPacketPayload {
        public static final Type<Brug> TYPE =
                new Type<>(Guhs.id("vw_z7stad_brug"));
        /**
         * wacht is written before ticks.
         */
        public static final StreamCodec<ByteBuf, Brug> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Brug::wacht,
                        ByteBufCodecs.VAR_INT, Brug::ticks,
                        Brug::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Ontvangers aan de clientkant; standaard doen ze niets. */
    public static Consumer<Staat> staatOntvanger = s -> { };
    /**
     * Mutable statics: client code assigns its own consumers, and until then incoming packets are
     * dropped without effect.
     */
    public static Consumer<Ontwaak> ontwaakOntvanger = s -> { };
    public static Consumer<Brug> brugOntvanger = s -> { };
    public static Consumer<Parade> paradeOntvanger = s -> { };

    static void registreer(PayloadRegistrar r) {
        // Each handler reads the field when a packet arrives, so consumers assigned after
        // registration still receive later packets; the context is unused.
        r.playToClient(Parade.TYPE, Parade.STREAM_CODEC,
                (Parade p, IPayloadContext ctx) -> paradeOntvanger.accept(p));
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC,
                (Staat p, IPayloadContext ctx) -> staatOntvanger.accept(p));
        r.playToClient(Ontwaak.TYPE, Ontwaak.STREAM_CODEC,
                (Ontwaak p, IPayloadContext ctx) -> ontwaakOntvanger.accept(p));
        r.playToClient(Brug.TYPE, Brug.STREAM_CODEC,
                (Brug p, IPayloadContext ctx) -> brugOntvanger.accept(p));
    }

    /** Verstuurt naar de speler als die verbonden is; fouten bij verzenden worden genegeerd. */
    static void stuur(ServerPlayer p, CustomPacketPayload payload) {
        try {
            // A player without a connection gets nothing, and any RuntimeException while sending
            // is swallowed, so callers such as StadData.sync never fail because of a send.
            if (p.connection != null) {
                KernPayloads.stuur(p, payload);
            }
        } catch (RuntimeException ignore) {
        }
    }
}

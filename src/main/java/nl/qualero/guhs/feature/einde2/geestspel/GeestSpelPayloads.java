/*
 * Holds client-side state written by three server-to-client payloads, `Sfeer`, `Ritme` and
 * `Spiegel`, and defines the one client-to-server payload, `Pareer`. Each record pairs a `Type` id
 * with a `StreamCodec`, and `register` binds both to a handler in the direction the record is
 * sent. The client handlers write the volatile statics directly, so a value written on the network
 * thread is visible to any other thread that reads it. `Pareer` instead hands its work to the
 * server thread through `enqueueWork`.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Client-toestanden en de pakketten van het geestspel. */
public final class GeestSpelPayloads {
    /** Sfeer: geestentij en maannacht. */
    public static volatile boolean CLIENT_TIJ;
    public static volatile boolean CLIENT_MAAN;
    /** Ritme: aan of uit. */
    public static volatile boolean CLIENT_RITME;
    /** Spiegelvijver: welk gebouw, of het de speler zelf geldt, en sinds wanneer (ms). */
    public static volatile String CLIENT_SPIEGEL = "";
    public static volatile boolean CLIENT_SPIEGEL_ZELF;
    /**
     * `Spiegel.handle` overwrites this with `System.currentTimeMillis()` each time a mirror packet
     * arrives.
     */
    public static volatile long CLIENT_SPIEGEL_SINDS = -10_000;

    private GeestSpelPayloads() {
    }

    /** Server → client: tij en maan. */
    public record Sfeer(boolean tij, boolean maan) implements CustomPacketPayload {
        public static final Type<Sfeer> TYPE = new Type<>(Guhs.id("einde2_geest_spel_sfeer"));
        /**
         * Encodes `tij` then `maan` as one boolean each and decodes them in the same order into
         * the constructor.
         */
        public static final StreamCodec<FriendlyByteBuf, Sfeer> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.BOOL, Sfeer::tij,
                ByteBufCodecs.BOOL, Sfeer::maan,
                Sfeer::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Writes straight to the static fields without `enqueueWork`; each write is a single
         * volatile boolean.
         */
        public static void handle(final Sfeer p, final IPayloadContext context) {
            CLIENT_TIJ = p.tij();
            CLIENT_MAAN = p.maan();
        }
    }

    /** Server → client: het ritme aan of uit. */
    public record Ritme(boolean aan) implements CustomPacketPayload {
        public static final Type<Ritme> TYPE = new Type<>(Guhs.id("einde2_geest_spel_ritme"));
        public static final StreamCodec<FriendlyByteBuf, Ritme> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, Ritme::aan, Ritme::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(final Ritme p, final IPayloadContext context) {
            CLIENT_RITME = p.aan();
        }
    }

    /** Client → server: de speler pareert. */
    public record Pareer() implements CustomPacketPayload {
        public static final Type<Pareer> TYPE = new Type<>(Guhs.id("einde2_geest_spel_pareer"));
        /**
         * Sends no bytes; every decode yields the same `Pareer` instance, since the packet carries
         * no data.
         */
        public static final StreamCodec<FriendlyByteBuf, Pareer> STREAM_CODEC =
            StreamCodec.unit(new Pareer());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(final Pareer p, final IPayloadContext context) {
            // A packet from anything but a `ServerPlayer` is ignored; the parry runs through
            // `enqueueWork` on the server's main thread rather than on the network thread.
            if (context.player() instanceof ServerPlayer sp) {
                context.enqueueWork(() -> Proeven.pareer(sp));
            }
        }
    }

    /** Server → client: de spiegelvijver toont een gebouw. */
    public record Spiegel(String gebouw, boolean zelf) implements CustomPacketPayload {
        public static final Type<Spiegel> TYPE = new Type<>(Guhs.id("einde2_geest_spel_spiegel"));
        /**
         * A UTF-8 building name followed by the boolean flag, in that order on the wire.
         */
        public static final StreamCodec<FriendlyByteBuf, Spiegel> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Spiegel::gebouw,
                ByteBufCodecs.BOOL, Spiegel::zelf,
                Spiegel::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(final Spiegel p, final IPayloadContext context) {
            CLIENT_SPIEGEL = p.gebouw();
            CLIENT_SPIEGEL_ZELF = p.zelf();
            // The timestamp uses the client's wall clock in milliseconds at the moment of receipt.
            CLIENT_SPIEGEL_SINDS = System.currentTimeMillis();
        }
    }

    /**
     * Three payloads are sent from server to client and only `Pareer` from client to server.
     */
    static void register(final PayloadRegistrar r) {
        r.playToClient(Sfeer.TYPE, Sfeer.STREAM_CODEC, Sfeer::handle);
        r.playToClient(Ritme.TYPE, Ritme.STREAM_CODEC, Ritme::handle);
        r.playToServer(Pareer.TYPE, Pareer.STREAM_CODEC, Pareer::handle);
        r.playToClient(Spiegel.TYPE, Spiegel.STREAM_CODEC, Spiegel::handle);
    }
}

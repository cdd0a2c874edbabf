/*
 * Defines every network packet of the drawing feature as a record, each with a type id from
 * Guhs.id and a StreamCodec built with StreamCodec.composite, and registers them all in
 * register(). Server-to-client packets (Open, Antwoord, Data, Vergeet, AlbumOpen) go straight to
 * the client-side TekenenClient or TekeningCache. Client-to-server packets (Opslaan, Annuleer,
 * Vraag, AlbumPak) act only when the sender is a ServerPlayer, and pass their fields on to
 * Tekeningen or Kerstalbum. Pixel data always travels as compressed bytes through the shared
 * PIXELS codec, capped at TekenPixels.MAX_PAK. Open, Opslaan, Annuleer and Antwoord all carry an
 * int token that the handlers pass on unchanged.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.tekenen.client.TekenenClient;
import nl.qualero.guhs.feature.guhwinter.tekenen.client.TekeningCache;

/**
 * Alle pakketten van de tekenfeature in één plek — wat opent, wat wordt opgeslagen, welke tekening
 * waar bij hoort.
 */
public final class TekenPayloads {

    /** Pixels als gecomprimeerde bytes, begrensd op {@link TekenPixels#MAX_PAK}. */
    private static final StreamCodec<io.netty.buffer.ByteBuf, byte[]> PIXELS =
            ByteBufCodecs.byteArray(TekenPixels.MAX_PAK);

    /** Server → client: open de editor voor een doel, met de beginpixels. */
    public record Open(int token, String doel, byte[] pixels) implements CustomPacketPayload {
        /**
         * The id under which this packet is registered; each record here uses its own path, and a
         * duplicate would clash at registration.
         */
        public static final Type<Open> TYPE = new Type<>(Guhs.id("guhwinter_teken_open"));
        /**
         * Fields are written and read in the order listed: a varint token, then the doel string of
         * at most 32 UTF-8 characters, then the compressed pixels; a longer doel or a pixel array
         * over MAX_PAK fails to encode or decode.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Open::token,
                ByteBufCodecs.stringUtf8(32), Open::doel,
                PIXELS, Open::pixels,
                Open::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs on the client and hands the whole payload to TekenenClient.open; the context is not
         * used.
         */
        static void handle(Open p, IPayloadContext c) {
            TekenenClient.open(p);
        }
    }

    /** Client → server: de eindstand. */
    public record Opslaan(int token, byte[] pixels) implements CustomPacketPayload {
        public static final Type<Opslaan> TYPE = new Type<>(Guhs.id("guhwinter_teken_opslaan"));
        /**
         * The token is a varint, so small values cost a single byte; the pixels use the same
         * MAX_PAK cap as Open.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, Opslaan> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Opslaan::token,
                PIXELS, Opslaan::pixels,
                Opslaan::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The instanceof check skips the packet when the context has no ServerPlayer. The pixels
         * are passed on still compressed, exactly as received.
         */
        static void handle(Opslaan p, IPayloadContext c) {
            if (c.player() instanceof ServerPlayer sp) Tekeningen.opslaan(sp, p.token(), p.pixels());
        }
    }

    /** Server → client: het resultaat van het opslaan, met een sleutel. */
    public record Antwoord(int token, boolean ok, String sleutel) implements CustomPacketPayload {
        public static final Type<Antwoord> TYPE = new Type<>(Guhs.id("guhwinter_teken_antwoord"));
        /**
         * Reads a varint token, a boolean, and a sleutel of at most 128 UTF-8 characters.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, Antwoord> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Antwoord::token,
                ByteBufCodecs.BOOL, Antwoord::ok,
                ByteBufCodecs.stringUtf8(128), Antwoord::sleutel,
                Antwoord::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Hands the save result to TekenenClient; nothing is decoded beyond the codec.
         */
        static void handle(Antwoord p, IPayloadContext c) {
            TekenenClient.antwoord(p);
        }
    }

    /** Client → server: geen tekening. */
    public record Annuleer(int token) implements CustomPacketPayload {
        public static final Type<Annuleer> TYPE = new Type<>(Guhs.id("guhwinter_teken_annuleer"));
        public static final StreamCodec<io.netty.buffer.ByteBuf, Annuleer> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Annuleer::token,
                Annuleer::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Only the token goes to Tekeningen.annuleer; the packet carries no other data.
         */
        static void handle(Annuleer p, IPayloadContext c) {
            if (c.player() instanceof ServerPlayer sp) Tekeningen.annuleer(sp, p.token());
        }
    }

    /** Client → server: geef me deze tekening. */
    public record Vraag(UUID id) implements CustomPacketPayload {
        public static final Type<Vraag> TYPE = new Type<>(Guhs.id("guhwinter_teken_vraag"));
        public static final StreamCodec<io.netty.buffer.ByteBuf, Vraag> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Vraag::id,
                Vraag::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Passes the requested UUID to Tekeningen.vraag, which takes the player so it knows who
         * asked.
         */
        static void handle(Vraag p, IPayloadContext c) {
            if (c.player() instanceof ServerPlayer sp) Tekeningen.vraag(sp, p.id());
        }
    }

    /** Server → client: maker en pixels van een tekening. */
    public record Data(UUID id, String maker, byte[] pixels) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(Guhs.id("guhwinter_teken_data"));
        /**
         * The maker name is capped at 64 characters, the same limit AlbumRij uses.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, Data> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Data::id,
                ByteBufCodecs.stringUtf8(64), Data::maker,
                PIXELS, Data::pixels,
                Data::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Stores maker and compressed pixels in the client cache under the drawing's UUID; Vergeet
         * removes the entry by that same UUID.
         */
        static void handle(Data p, IPayloadContext c) {
            TekeningCache.ontvang(p.id(), p.maker(), p.pixels());
        }
    }

    /** Server → client: vergeet deze tekening. */
    public record Vergeet(UUID id) implements CustomPacketPayload {
        public static final Type<Vergeet> TYPE = new Type<>(Guhs.id("guhwinter_teken_vergeet"));
        public static final StreamCodec<io.netty.buffer.ByteBuf, Vergeet> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Vergeet::id,
                Vergeet::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(Vergeet p, IPayloadContext c) {
            TekeningCache.vergeet(p.id());
        }
    }

    /** Een rij in het album — alleen id, maker en of hij gepakt is; geen pixels. */
    public record AlbumRij(UUID id, String maker, boolean gepakt) {
        /**
         * AlbumRij has no TYPE and is never registered; it exists only as the element codec inside
         * AlbumOpen. One row costs 16 bytes of UUID, the maker string and one boolean.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, AlbumRij> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, AlbumRij::id,
                ByteBufCodecs.stringUtf8(64), AlbumRij::maker,
                ByteBufCodecs.BOOL, AlbumRij::gepakt,
                AlbumRij::new);
    }

    /** Server → client: open het album op een pagina. */
    public record AlbumOpen(List<AlbumRij> rijen, int pagina) implements CustomPacketPayload {
        public static final Type<AlbumOpen> TYPE = new Type<>(Guhs.id("guhwinter_album_open"));
        /**
         * ByteBufCodecs.list(4096) caps the list at 4096 rows; a longer list fails to encode or
         * decode. The page number follows the list as a varint.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, AlbumOpen> STREAM_CODEC = StreamCodec.composite(
                AlbumRij.STREAM_CODEC.apply(ByteBufCodecs.list(4096)), AlbumOpen::rijen,
                ByteBufCodecs.VAR_INT, AlbumOpen::pagina,
                AlbumOpen::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Passes the whole row list and page to TekenenClient.album.
         */
        static void handle(AlbumOpen p, IPayloadContext c) {
            TekenenClient.album(p);
        }
    }

    /** Client → server: neem deze tekening uit het album. */
    public record AlbumPak(UUID id, int pagina) implements CustomPacketPayload {
        public static final Type<AlbumPak> TYPE = new Type<>(Guhs.id("guhwinter_album_pak"));
        public static final StreamCodec<io.netty.buffer.ByteBuf, AlbumPak> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, AlbumPak::id,
                ByteBufCodecs.VAR_INT, AlbumPak::pagina,
                AlbumPak::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The page number comes from the client and is handed to Kerstalbum.pak as it is, together
         * with the chosen id.
         */
        static void handle(AlbumPak p, IPayloadContext c) {
            if (c.player() instanceof ServerPlayer sp) Kerstalbum.pak(sp, p.id(), p.pagina());
        }
    }

    /**
     * Only holds the nested records and register(), so it is never instantiated.
     */
    private TekenPayloads() {
    }

    /**
     * Each packet is registered once with its direction: playToClient for the five
     * server-to-client records, playToServer for the four client-to-server ones. Both sides must
     * register the same set with the same codecs for the packets to decode.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
        r.playToServer(Opslaan.TYPE, Opslaan.STREAM_CODEC, Opslaan::handle);
        r.playToClient(Antwoord.TYPE, Antwoord.STREAM_CODEC, Antwoord::handle);
        r.playToServer(Annuleer.TYPE, Annuleer.STREAM_CODEC, Annuleer::handle);
        r.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, Vraag::handle);
        r.playToClient(Data.TYPE, Data.STREAM_CODEC, Data::handle);
        r.playToClient(Vergeet.TYPE, Vergeet.STREAM_CODEC, Vergeet::handle);
        r.playToClient(AlbumOpen.TYPE, AlbumOpen.STREAM_CODEC, AlbumOpen::handle);
        r.playToServer(AlbumPak.TYPE, AlbumPak.STREAM_CODEC, AlbumPak::handle);
    }
}

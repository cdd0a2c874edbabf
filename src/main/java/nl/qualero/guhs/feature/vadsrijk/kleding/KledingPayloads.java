/*
 * Defines the wardrobe's network messages and registers them with a NeoForge payload registrar.
 * Each message from server to client is handed unchanged to one of four public static consumers,
 * which do nothing until other code assigns them, so the client's reaction is set outside this
 * class. Each message from client to server is accepted only from a server player and is then
 * passed through the server's executor to Kledingkast or Zweven. Server code uses stuur to send
 * one payload to one player.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De payloads van de kledingkast, met eigen handlers.
 */
public final class KledingPayloads {

    /** Het scherm (server → klant). */
    public static Consumer<Scherm> schermOntvanger = p -> {
    };

    /** Uiterlijk-synchronisatie (server → klant). */
    public static Consumer<Uiterlijk> uiterlijkOntvanger = p -> {
    };

    /** De staat van een speler (server → klant). */
    public static Consumer<Staat> staatOntvanger = p -> {
    };

    /** Plof-deeltjes (server → klant). */
    public static Consumer<Plof> plofOntvanger = p -> {
    };

    /**
     * The class holds only static members and nested records, so it is never instantiated.
     */
    private KledingPayloads() {
    }

    /**
     * The client-bound lambdas read the static consumer field when each packet arrives, not at
     * registration, so a consumer assigned after register still takes effect. Every handler here
     * ignores the context except to read the player.
     */
    static void register(PayloadRegistrar r) {
        // Server → klant
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC, (p, c) -> schermOntvanger.accept(p));
        r.playToClient(Uiterlijk.TYPE, Uiterlijk.STREAM_CODEC, (p, c) -> uiterlijkOntvanger.accept(p));
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (p, c) -> staatOntvanger.accept(p));
        r.playToClient(Plof.TYPE, Plof.STREAM_CODEC, (p, c) -> plofOntvanger.accept(p));

        // Klant → server (de acties + het openen)
        r.playToServer(Actie.TYPE, Actie.STREAM_CODEC, (p, c) -> {
            // Only a ServerPlayer carries the server used below. A packet from any other player is
            // dropped with no effect.
            Player ege = c.player();
            if (ege instanceof ServerPlayer speler) {
                // The work is queued through execute on the server, and Kledingkast.actie receives
                // the three strings exactly as the client sent them. No checking happens at this
                // point.
                speler.level().getServer().execute(() ->
                        Kledingkast.actie(speler, p.actie(), p.a(), p.b()));
            }
        });

        r.playToServer(Open.TYPE, Open.STREAM_CODEC, (p, c) -> {
            Player ege = c.player();
            if (ege instanceof ServerPlayer speler) {
                speler.level().getServer().execute(() -> Kledingkast.open(speler, null));
            }
        });

        // Klant → server: zweven.
        r.playToServer(Zweef.TYPE, Zweef.STREAM_CODEC, (p, c) -> {
            Player ege = c.player();
            if (ege instanceof ServerPlayer speler) {
                // The integer is forwarded as received; its meaning and range are decided in
                // Zweven.ontvang.
                speler.level().getServer().execute(() ->
                        Zweven.ontvang(speler, p.staat()));
            }
        });
    }

    static void stuur(ServerPlayer speler, CustomPacketPayload payload) {
        // With no connection there is nothing to send to, so the method returns before reaching
        // PacketDistributor.
        if (speler.connection == null) return;
        // Any RuntimeException thrown while sending is swallowed. A failed send never reaches the
        // calling game code, and the payload is lost.
        try {
            PacketDistributor.sendToPlayer(speler, payload);
        } catch (RuntimeException ignored) {
        }
    }

    /** Het scherm van de kledingkast. */
    public record Scherm(CompoundTag data) implements CustomPacketPayload {

        /**
         * The receiver uses this id to pick the codec and handler. It must be unique among
         * registered payloads and identical on client and server.
         */
        public static final Type<Scherm> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_scherm"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Scherm::data, Scherm::new);

        /**
         * Returns the shared TYPE constant so the networking layer can match the payload to the
         * codec registered for it.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een actie in de kledingkast. */
    public record Actie(String actie, String a, String b)
            implements CustomPacketPayload {

        public static final Type<Actie> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_actie"));
        /**
         * composite writes the fields in the listed order and reads them back in that same order.
         * Both sides must use this exact definition, or every field after a mismatch is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Actie> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Actie::actie,
                        ByteBufCodecs.STRING_UTF8, Actie::a,
                        ByteBufCodecs.STRING_UTF8, Actie::b,
                        Actie::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De kledingkast openen. */
    public record Open(String via) implements CustomPacketPayload {

        public static final Type<Open> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Open::via, Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Het uiterlijk van een speler. */
    public record Uiterlijk(UUID speler, CompoundTag data) implements CustomPacketPayload {

        public static final Type<Uiterlijk> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_uiterlijk"));
        /**
         * The UUID goes first as two longs (16 bytes), naming the player whose look the tag
         * describes. This lets one client receive the looks of other players.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Uiterlijk> STREAM_CODEC =
                StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, Uiterlijk::speler,
                        ByteBufCodecs.COMPOUND_TAG, Uiterlijk::data,
                        Uiterlijk::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * De staat van een speler (zweven/hier/kracht/arena).
     */
    public record Staat(boolean zweven, boolean hier, String kracht, boolean arena)
            implements CustomPacketPayload {

        public static final Type<Staat> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_staat"));
        /**
         * Each boolean takes one byte. The order on the wire is zweven, hier, the kracht string,
         * then arena.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Staat> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, Staat::zweven,
                        ByteBufCodecs.BOOL, Staat::hier,
                        ByteBufCodecs.STRING_UTF8, Staat::kracht,
                        ByteBufCodecs.BOOL, Staat::arena,
                        Staat::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De zweef-staat van de klant. */
    public record Zweef(int staat) implements CustomPacketPayload {

        public static final Type<Zweef> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_zweef"));
        /**
         * VAR_INT uses fewer bytes for small numbers: 0 to 127 fit in one byte and 128 to 16383 in
         * two, while any negative value takes five.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Zweef> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Zweef::staat, Zweef::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Deeltjes van een speler: een effect op een plek.
     */
    public record Plof(UUID speler, String effect, double x, double y, double z)
            implements CustomPacketPayload {

        public static final Type<Plof> TYPE =
                new Type<>(Guhs.id("vr_t_kleding_plof"));
        /**
         * The position is sent as three full doubles of 8 bytes each, 24 bytes in all, after the
         * 16-byte UUID and the effect string.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Plof> STREAM_CODEC =
                StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, Plof::speler,
                        ByteBufCodecs.STRING_UTF8, Plof::effect,
                        ByteBufCodecs.DOUBLE, Plof::x,
                        ByteBufCodecs.DOUBLE, Plof::y,
                        ByteBufCodecs.DOUBLE, Plof::z,
                        Plof::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

/*
 * Defines the six custom packets of the travel feature and binds each one to its direction, codec
 * and handler. Three go from server to client (Bestemmingen, Inrichting, Vertrek) and carry a
 * CompoundTag that the handler passes unchanged to E2ReizenClient. Three go from client to server
 * (Kies, InrichtingZet, YipYip) and carry simple values that the handler routes, together with the
 * sending player, to Fluitlijst or Walvis. register has to run on a PayloadRegistrar during
 * network setup, before any of these packets is sent.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.reizen.client.E2ReizenClient;

/**
 * De netwerkberichten van het reizen, tussen client en server.
 */
public final class E2ReizenPayloads {

    /**
     * Each type is registered once with its direction: playToClient handlers run on the receiving
     * client and playToServer handlers on the server.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Bestemmingen.TYPE, Bestemmingen.STREAM_CODEC,
                (p, ctx) -> Bestemmingen.handle(p, ctx));
        r.playToServer(Kies.TYPE, Kies.STREAM_CODEC, (p, ctx) -> Kies.handle(p, ctx));
        r.playToClient(Inrichting.TYPE, Inrichting.STREAM_CODEC,
                (p, ctx) -> Inrichting.handle(p, ctx));
        r.playToServer(InrichtingZet.TYPE, InrichtingZet.STREAM_CODEC,
                (p, ctx) -> InrichtingZet.handle(p, ctx));
        r.playToClient(Vertrek.TYPE, Vertrek.STREAM_CODEC,
                (p, ctx) -> Vertrek.handle(p, ctx));
        r.playToServer(YipYip.TYPE, YipYip.STREAM_CODEC,
                (p, ctx) -> YipYip.handle(p, ctx));
    }

    /** Het vertrek, van server naar client. */
    public record Vertrek(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Vertrek> TYPE = new Type<>(Guhs.id("einde2_reizen_vertrek"));
        /**
         * The composite codec writes the single tag field and rebuilds the record through its
         * constructor; client and server both decode with this same codec.
         */
        public static final StreamCodec<FriendlyByteBuf, Vertrek> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Vertrek::data,
                Vertrek::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Vertrek payload, IPayloadContext context) {
            // Only the tag is forwarded, and reading its keys is left to the client code.
            E2ReizenClient.vertrek(payload.data());
        }
    }

    /** "Yip yip!" van de client, met of de speler gaat. */
    public record YipYip(boolean gaan) implements CustomPacketPayload {
        public static final Type<YipYip> TYPE = new Type<>(Guhs.id("einde2_reizen_yip_yip"));
        /**
         * One boolean on the wire: true when the player goes along, false when not.
         */
        public static final StreamCodec<FriendlyByteBuf, YipYip> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, YipYip::gaan, YipYip::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(YipYip payload, IPayloadContext context) {
            // The instanceof check binds the sender as a ServerPlayer; when the context yields
            // anything else, the packet is dropped without effect.
            if (context.player() instanceof ServerPlayer p) Fluitlijst.yipYip(p, payload.gaan());
        }
    }

    /** De inrichting, van server naar client. */
    public record Inrichting(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Inrichting> TYPE = new Type<>(Guhs.id("einde2_reizen_inrichting"));
        public static final StreamCodec<FriendlyByteBuf, Inrichting> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Inrichting::data,
                Inrichting::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Inrichting payload, IPayloadContext context) {
            E2ReizenClient.inrichting(payload.data());
        }
    }

    /** Eén onderdeel aan of uit zetten, of de vlagkleur ("vlag_kleur") kiezen. */
    public record InrichtingZet(String deel, int waarde) implements CustomPacketPayload {
        public static final Type<InrichtingZet> TYPE = new Type<>(Guhs.id("einde2_reizen_inrichting_zet"));
        /**
         * The stream holds the fields in the order of the pairs: first the part name as a UTF-8
         * string, then the value as a variable-length int, so small values take a single byte.
         */
        public static final StreamCodec<FriendlyByteBuf, InrichtingZet> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, InrichtingZet::deel,
                ByteBufCodecs.VAR_INT, InrichtingZet::waarde,
                InrichtingZet::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(InrichtingZet payload, IPayloadContext context) {
            // Returns before reading the payload when there is no server-side player, so Walvis is
            // only called with a real player.
            if (!(context.player() instanceof ServerPlayer p)) return;
            // The part name decides what waarde means. For "vlag_kleur" it is passed on whole as
            // the flag colour, so 5 stays 5. For any other part it becomes a switch: 0 turns the
            // part off, and 1 or -3 turn it on.
            if (payload.deel().equals("vlag_kleur")) {
                Walvis.zetVlag(p, payload.waarde());
            } else {
                Walvis.zetDeel(p, payload.deel(), payload.waarde() != 0);
            }
        }
    }

    /** De bestemmingen voor de fluitlijst op de client. */
    public record Bestemmingen(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Bestemmingen> TYPE = new Type<>(Guhs.id("einde2_reizen_bestemmingen"));
        public static final StreamCodec<FriendlyByteBuf, Bestemmingen> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Bestemmingen::data,
                Bestemmingen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Bestemmingen payload, IPayloadContext context) {
            // The destinations tag fills the whistle list on the client; the player's choice comes
            // back as a Kies packet.
            E2ReizenClient.fluitlijst(payload.data());
        }
    }

    /** Een gekozen bestemming. */
    public record Kies(String structuur) implements CustomPacketPayload {
        public static final Type<Kies> TYPE = new Type<>(Guhs.id("einde2_reizen_kies"));
        public static final StreamCodec<FriendlyByteBuf, Kies> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Kies::structuur,
                Kies::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Kies payload, IPayloadContext context) {
            // The chosen structure id travels as a plain string and is handed to Fluitlijst.kies
            // together with the sender.
            if (context.player() instanceof ServerPlayer p) Fluitlijst.kies(p, payload.structuur());
        }
    }

    private E2ReizenPayloads() {
    }
}

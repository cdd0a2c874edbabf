package nl.qualero.guhs.feature.grotspellen;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** De packet die de **potje-stand** van een speler naar de clients stuurt die hem zien. */
public final class GrotSpellenPayloads {

    /**
     * speler is the entity id of the player carrying the pot, and stand is the pot state sent by
     * stuur.
     */
    public record Potje(int speler, int stand) implements CustomPacketPayload {

        /**
         * Both sides must register this same id, or the packet cannot be decoded.
         */
        public static final Type<Potje> TYPE = new Type<>(Guhs.id("grotspel_potje"));

        /**
         * Fields are written in this order, entity id as a var-int and stand as a fixed four-byte
         * int; reading uses the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Potje> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Potje::speler,
                ByteBufCodecs.INT, Potje::stand,
                Potje::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Potje p, IPayloadContext context) {
            // Handling is moved to the main thread, so the receiver may touch the world and
            // entities.
            context.enqueueWork(() -> potjeOntvanger.accept(p));
        }
    }

    /** Wat er op de client gebeurt bij ontvangst van een {@link Potje}; standaard niets. */
    public static Consumer<Potje> potjeOntvanger = p -> {};

    /** Stuur de stand naar de speler zelf en iedereen die hem volgt, met zijn entiteit-id erbij. */
    public static void stuur(ServerPlayer p, int volume) {
        // A player without a connection is skipped, and nothing is sent.
        if (p.connection == null) return;
        // Sends to the player and to every client tracking him, so others also see his pot.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new Potje(p.getId(), volume));
    }

    /** Registratie in {@link GrotSpellenFeature#payloads}: server naar client. */
    static void register(PayloadRegistrar registrar) {
        // Registered as server-to-client only; clients cannot send this packet.
        registrar.playToClient(Potje.TYPE, Potje.STREAM_CODEC, Potje::handle);
    }

    private GrotSpellenPayloads() {}
}

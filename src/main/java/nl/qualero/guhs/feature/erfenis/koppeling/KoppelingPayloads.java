/*
 * Defines the two network payloads of the makelaarsbrief and registers their handlers. BriefOpen
 * goes from server to client with whether the letter was bought and a knabbel count. BriefKoop is
 * an empty request from client to server that runs Makelaarsbrief.koop for the sender. On the
 * client a BriefOpen reaches only the replaceable briefOntvanger hook, and stuur sends any payload
 * to one player through ModNetworking.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De pakketten van de makelaarsbrief: openen op de client, kopen op de
 * server.
 */
public final class KoppelingPayloads {

    /** Opent de brief op de client. */
    public record BriefOpen(boolean gekocht, int knabbels) implements CustomPacketPayload {

        /**
         * Payload id under the mod's namespace; client and server must register the same one for
         * the packet to be matched.
         */
        public static final Type<BriefOpen> TYPE =
                new Type<>(Guhs.id("erfenis_brief_open"));
        /**
         * ofMember pairs write with the private buffer constructor: both handle the boolean first
         * and then the varint, and that order must stay the same on both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, BriefOpen> STREAM_CODEC =
                StreamCodec.ofMember(BriefOpen::write, BriefOpen::new);

        private BriefOpen(final FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.readVarInt());
        }

        private void write(final FriendlyByteBuf buf) {
            buf.writeBoolean(gekocht);
            buf.writeVarInt(knabbels);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De speler koopt vanuit de brief. */
    public record BriefKoop() implements CustomPacketPayload {

        public static final Type<BriefKoop> TYPE =
                new Type<>(Guhs.id("erfenis_brief_koop"));
        /**
         * A unit codec writes no bytes and decodes to this one shared instance, since the request
         * carries no data.
         */
        public static final StreamCodec<FriendlyByteBuf, BriefKoop> STREAM_CODEC =
                StreamCodec.unit(new BriefKoop());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client handler only hands the payload to briefOntvanger. The server handler acts only
     * when the sender is a ServerPlayer, and it drops the result of koop, so the client gets no
     * reply from this handler.
     */
    static void register(final PayloadRegistrar registrar) {
        registrar.playToClient(BriefOpen.TYPE, BriefOpen.STREAM_CODEC, (final BriefOpen payload,
                final IPayloadContext context) -> briefOntvanger.accept(payload));
        registrar.playToServer(BriefKoop.TYPE, BriefKoop.STREAM_CODEC, (final BriefKoop payload,
                final IPayloadContext context) -> {
            final Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                Makelaarsbrief.koop(sp);
            }
        });
    }

    /** Stuurt een pakket naar één speler. */
    static void stuur(final ServerPlayer p,
                      final CustomPacketPayload payload) {
        ModNetworking.sendTo(p, payload);
    }

    /** Wordt op de client vervangen; doet standaard niets. */
    public static Consumer<BriefOpen> briefOntvanger = b -> {};

    /**
     * Private constructor: the class only holds static members and is never created.
     */
    private KoppelingPayloads() {
    }
}

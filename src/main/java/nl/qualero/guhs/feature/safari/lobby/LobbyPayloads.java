/*
 * Defines two custom payloads for the safari shop. WinkelOpen goes from server to client carrying
 * an NBT compound and is passed to whatever consumer sits in winkelOpener. Koop goes from client
 * to server carrying an item id and is handed to SafariWinkel.opKoop. register binds each type to
 * its codec and handler in the matching direction.
 */
package nl.qualero.guhs.feature.safari.lobby;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/* Netwerkberichten van de safari-lobby: de winkel openen op de client en een
 * koop vanaf de client naar de server. */
public final class LobbyPayloads {

    /* Opener van het winkelscherm; de client-kant zet hier zijn eigen opener in,
     * standaard doet hij niets. */
    public static volatile Consumer<WinkelOpen> winkelOpener = p -> {
    };

    public record WinkelOpen(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WinkelOpen> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("safari_winkel"));
        /**
         * The packet holds only the compound tag, and decoding builds the record straight from it.
         */
        public static final StreamCodec<FriendlyByteBuf, WinkelOpen> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, WinkelOpen::data, WinkelOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(WinkelOpen p, IPayloadContext context) {
            // Uses the consumer present at call time; volatile makes a consumer set from another
            // thread visible here.
            winkelOpener.accept(p);
        }
    }

    public record Koop(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Koop> TYPE = new CustomPacketPayload.Type<>(Guhs.id("safari_koop"));
        /**
         * stringUtf8(96) limits the id to 96 characters, and a longer id fails to encode or
         * decode.
         */
        public static final StreamCodec<FriendlyByteBuf, Koop> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(96), Koop::id, Koop::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Koop p, IPayloadContext context) {
            // Only a ServerPlayer can buy; for any other player the packet is dropped.
            if (context.player() instanceof ServerPlayer sp) {
                // enqueueWork defers the purchase to the main game thread, so opKoop runs there
                // and not on the network thread.
                context.enqueueWork(() -> SafariWinkel.opKoop(sp, p.id()));
            }
        }
    }

    /* Registreert beide kanalen. */
    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(WinkelOpen.TYPE, WinkelOpen.STREAM_CODEC, WinkelOpen::handle);
        registrar.playToServer(Koop.TYPE, Koop.STREAM_CODEC, Koop::handle);
    }

    private LobbyPayloads() {
    }
}

/*
 * Declares two custom network payloads and registers their handlers. Prikbord travels to the
 * client as one compound tag and is handed to the replaceable opener callback; Voornemen travels
 * to the server as text of at most 512 characters and is stored through Voornemens.opslaan. The
 * server handler stores text only when the sending context's player is a ServerPlayer.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Netwerkberichten van het Guhwinter-verhaal: het prikbord naar de client
 *  en ingevulde voornemens naar de server. */
public final class WinterVerhaalPayloads {

    private WinterVerhaalPayloads() {
    }

    /** Opent het prikbord op de client. Standaard doet dat niets. */
    public static volatile Consumer<Prikbord> opener = p -> {};

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Prikbord.TYPE, Prikbord.STREAM_CODEC,
                (Prikbord p, IPayloadContext c) -> opener.accept(p));

        registrar.playToServer(Voornemen.TYPE, Voornemen.STREAM_CODEC,
                (Voornemen p, IPayloadContext c) -> {
                    Player player = c.player();
                    // Storing is skipped when the context has no server-side player.
                    if (player instanceof ServerPlayer sp) Voornemens.opslaan(sp, p.tekst());
                });
    }

    /** De inhoud van het prikbord (zie {@link Voornemens#lijst}). */
    public record Prikbord(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Prikbord> TYPE =
                new Type<>(Guhs.id("guhwinter_prikbord"));
        /**
         * A single-field composite, so the payload is encoded as just the compound tag.
         */
        public static final StreamCodec<FriendlyByteBuf, Prikbord> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Prikbord::data, Prikbord::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een ingevuld voornemen, opgeslagen door de server (zie {@link Voornemens}). */
    public record Voornemen(String tekst) implements CustomPacketPayload {
        public static final Type<Voornemen> TYPE =
                new Type<>(Guhs.id("guhwinter_voornemen"));
        public static final StreamCodec<FriendlyByteBuf, Voornemen> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(512), Voornemen::tekst, Voornemen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

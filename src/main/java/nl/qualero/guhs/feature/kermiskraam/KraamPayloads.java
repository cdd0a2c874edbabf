/*
 * Defines the two packets of one stall round. Open goes from server to player with the stall id
 * and a fresh seed, and Klaar comes back with that seed and the final score. On the client, Open
 * is passed to whatever Consumer sits in opener at that moment, which starts as a no-op. Klaar is
 * handed to KraamSpel.klaar on the server's main work queue. register must run on the payload
 * registrar before either packet can travel.
 */
package nl.qualero.guhs.feature.kermiskraam;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

public final class KraamPayloads {

    /** Server -> speler: open het scherm van dit kraam. */
    public record Open(String kraam, long seed) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("kermiskraam_open"));
        /**
         * On the wire the stall id comes first, as UTF-8 capped at 32, followed by the seed as a
         * fixed eight-byte long.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(32), Open::kraam,
                        ByteBufCodecs.LONG, Open::seed, Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Client-kant: gewoon door naar het scherm (zie {@link #opener}). */
        public static void handle(Open p, IPayloadContext context) {
            // The context is not used, so the payload reaches a screen only through the opener
            // current at this moment.
            opener.accept(p);
        }
    }

    /** Client -> server: klaar. {@code score} -1 = gesloten voor het einde. */
    public record Klaar(long seed, int score) implements CustomPacketPayload {
        public static final Type<Klaar> TYPE = new Type<>(Guhs.id("kermiskraam_klaar"));
        /**
         * The score is written as a VarInt, so the -1 sent for a closed screen comes out unchanged
         * on the server.
         */
        public static final StreamCodec<FriendlyByteBuf, Klaar> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.LONG, Klaar::seed,
                        ByteBufCodecs.VAR_INT, Klaar::score, Klaar::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Klaar p, IPayloadContext context) {
            // Packets whose context has no ServerPlayer are dropped, and enqueueWork runs the
            // reward logic on the server's main thread rather than in this handler.
            if (context.player() instanceof ServerPlayer sp) {
                context.enqueueWork(() -> KraamSpel.klaar(sp, p.seed(), p.score()));
            }
        }
    }

    /**
     * Koppelpunt voor het client-scherm: de server-module mag geen klassen uit
     * het client-pakket kennen, dus het scherm registreert zichzelf hier. Op een
     * dedicated server blijft dit een no-op.
     */
    public static volatile Consumer<Open> opener = p -> {};

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
        registrar.playToServer(Klaar.TYPE, Klaar.STREAM_CODEC, Klaar::handle);
    }

    private KraamPayloads() {}
}

/*
 * Defines the two Pai Sho network messages and registers them with their directions: Stand carries
 * a board state from server to client, where PaiShoScherm.toon shows it, and Zet carries the cell
 * a player picked back to the server, where PaiShoSpel.zet handles it. Both handlers hand their
 * work to enqueueWork instead of running on the network thread. The constants name the two game
 * kinds, the values of Stand.status and the special values of Zet.cel.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.h3aarde.client.PaiShoScherm;

/** Netwerkberichten voor Pai Sho. */
public final class H3Payloads {

    /**
     * Values for the spel field of both messages.
     */
    public static final String MIROH = "miroh";
    public static final String TAFEL = "tafel";

    /**
     * Values for Stand.status.
     */
    public static final int BEZIG = 0;
    public static final int WACHT = 1;
    public static final int KLAAR = 2;

    /**
     * Special values sent in place of a board cell in Zet.cel.
     */
    public static final int SLUIT = -1;
    public static final int NIEUW = -2;

    private H3Payloads() {}

    /**
     * The registrar fixes each message's direction: Stand is only accepted by clients, Zet only by
     * the server.
     */
    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Stand.TYPE, Stand.STREAM_CODEC, Stand::handle);
        registrar.playToServer(Zet.TYPE, Zet.STREAM_CODEC, Zet::handle);
    }

    /** Bordstand van de server naar de client. */
    public record Stand(String spel, BlockPos tafel, String bord, String naamA, String naamB,
                        int jij, int status, String uitslag) implements CustomPacketPayload {
        public static final Type<Stand> TYPE =
                new Type<>(Guhs.id("einde2_h3_aarde_pai_sho"));
        /**
         * The reader must take the fields in exactly the order the writer puts them, or every
         * later field is read wrong.
         */
        public static final StreamCodec<FriendlyByteBuf, Stand> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    buf.writeUtf(s.spel());
                    buf.writeBlockPos(s.tafel());
                    buf.writeUtf(s.bord());
                    buf.writeUtf(s.naamA());
                    buf.writeUtf(s.naamB());
                    buf.writeVarInt(s.jij());
                    buf.writeVarInt(s.status());
                    buf.writeUtf(s.uitslag());
                },
                buf -> new Stand(buf.readUtf(), buf.readBlockPos(), buf.readUtf(), buf.readUtf(),
                        buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readUtf()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Stand s, IPayloadContext context) {
            // The screen is shown from the enqueued task on the client main thread.
            context.enqueueWork(() -> PaiShoScherm.toon(s));
        }
    }

    /** Een zet van de client naar de server. */
    public record Zet(String spel, BlockPos tafel, int cel) implements CustomPacketPayload {
        public static final Type<Zet> TYPE =
                new Type<>(Guhs.id("einde2_h3_aarde_pai_sho_zet"));
        /**
         * Encodes spel, tafel and cel in this order and rebuilds the record through its
         * constructor.
         */
        public static final StreamCodec<FriendlyByteBuf, Zet> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Zet::spel,
                BlockPos.STREAM_CODEC, Zet::tafel,
                ByteBufCodecs.VAR_INT, Zet::cel,
                Zet::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Zet z, IPayloadContext context) {
            context.enqueueWork(() -> {
                Player speler = context.player();
                // The instanceof check limits the move to a server-side player before
                // PaiShoSpel.zet gets it.
                if (speler instanceof ServerPlayer p) {
                    PaiShoSpel.zet(p, z.spel(), z.tafel(), z.cel());
                }
            });
        }
    }
}

package nl.qualero.guhs.feature.vadsrijk.piepcape;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De pakketjes voor de Piepcape. De server stuurt het boos naar wie het
 * dier volgt; de speler stuurt een klik terug als hij op zijn piepdier tikt.
 */
public final class PiepcapePayloads {

    /** Wordt door de klient gevuld; ontvangt elk binnengekomen boos. */
    public static Consumer<Boos> ontvanger = b -> { };

    private PiepcapePayloads() { }

    /** Het boos van een piepdier; [ticks] 0 zet het af. */
    public record Boos(int dier, int speler, int ticks) implements CustomPacketPayload {
        /**
         * The type id must be registered the same way on client and server, or the payload cannot
         * be matched to its codec.
         */
        public static final CustomPacketPayload.Type<Boos> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_piepcape_boos"));
        /**
         * The three fields go on the wire as var-ints in this order; reordering these lines
         * changes the packet format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Boos> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Boos::dier,
                        ByteBufCodecs.VAR_INT, Boos::speler,
                        ByteBufCodecs.VAR_INT, Boos::ticks,
                        Boos::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De speler klikt op zijn piepdier. */
    public record Klik(int dier) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Klik> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_piepcape_klik"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Klik> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Klik::dier,
                        Klik::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Boos only travels server to client and Klik only client to server. Until the client replaces
     * ontvanger, received Boos packets go to the empty default consumer.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Boos.TYPE, Boos.STREAM_CODEC,
                (p, c) -> ontvanger.accept(p));
        r.playToServer(Klik.TYPE, Klik.STREAM_CODEC, (p, c) -> {
            Player speler = c.player();
            // Only clicks from a server-side player are handled; the dier id is passed on exactly
            // as the client sent it.
            if (speler instanceof ServerPlayer sp) {
                PiepBoos.klikVanKlient(sp, p.dier());
            }
        });
    }

    /** Verstuurt een pakket naar wie het dier volgt. */
    static void stuurRond(Entity e, CustomPacketPayload stuk) {
        // Goes to every player tracking e. Any exception from sending stays inside this method, so
        // callers keep running.
        try {
            PacketDistributor.sendToPlayersTrackingEntity(e, stuk);
        } catch (RuntimeException ignored) {
            // fouten bij het versturen worden genegeerd
        }
    }
}

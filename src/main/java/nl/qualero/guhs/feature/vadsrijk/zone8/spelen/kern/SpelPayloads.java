package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;

/**
 * De netwerkpakketten van de spellen: het HUD, de slagroom en de spelklik.
 */
public final class SpelPayloads {

    /** Ontvangers aan de clientkant; standaard doen ze niets. */
    public static Consumer<CompoundTag> hudOntvanger = t -> {};
    /**
     * Both receivers do nothing until the client side assigns its own.
     */
    public static Consumer<Integer> slagroomOntvanger = t -> {};

    private SpelPayloads() {
    }

    public static void register(PayloadRegistrar r) {
        // The client handlers only pass the contents on to whichever receiver is set at that
        // moment.
        r.playToClient(Hud.TYPE, Hud.STREAM_CODEC, (p, c) -> hudOntvanger.accept(p.tag()));

        r.playToClient(Slagroom.TYPE, Slagroom.STREAM_CODEC, (p, c) -> slagroomOntvanger.accept(p.waarde()));

        r.playToServer(Klik.TYPE, Klik.STREAM_CODEC, (k, c) -> {
            Player speler = c.player();
            // Only server players with knop 0 or 1 get through; other values from the client are
            // dropped.
            if (speler instanceof ServerPlayer p && (k.knop() == 0 || k.knop() == 1)) {
                Z8SpelKern.klik(p, k.knop());
            }
        });
    }

    /** Stuurt een pakket naar een speler; fouten bij het verzenden worden genegeerd. */
    public static void stuur(ServerPlayer p, CustomPacketPayload pl) {
        try {
            // Players without a connection are skipped. Send errors are swallowed, so a failing
            // packet never breaks the caller.
            if (p.connection != null) KernPayloads.stuur(p, pl);
        } catch (RuntimeException ex) {
        }
    }

    // ----- Vanuit zijn eigen scherm: de klik ----------------------------

    /** Een spelknop van de client (0 of 1). */
    public record Klik(int knop) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Klik> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_z8_spelklik"));
        public static final StreamCodec<ByteBuf, Klik> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Klik::new, Klik::knop);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- Naar zijn scherm: het HUD -------------------------------------

    /** De overlay-toestand; bij weggaan komt er een lege tag. */
    public record Hud(CompoundTag tag) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Hud> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_z8_spelhud"));
        /**
         * TRUSTED_COMPOUND_TAG reads without a size limit; this payload only travels from server
         * to client.
         */
        public static final StreamCodec<ByteBuf, Hud> STREAM_CODEC = ByteBufCodecs.TRUSTED_COMPOUND_TAG.map(Hud::new, Hud::tag);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- De slagroom ---------------------------------------------------

    /** Een waarde voor de slagroom-weergave aan de clientkant. */
    public record Slagroom(int waarde) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Slagroom> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_z8_slagroom"));
        public static final StreamCodec<ByteBuf, Slagroom> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Slagroom::new, Slagroom::waarde);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

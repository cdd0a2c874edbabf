package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;

public final class Z8BewegingPayloads {
    /** Krijgt elke staat die aan de clientkant binnenkomt. */
    public static Consumer<Staat> ontvanger = s -> {};

    /**
     * Bit flag inside Staat.vlaggen.
     */
    public static final int BALLET = 1;

    private Z8BewegingPayloads() {
    }

    static void registreer(PayloadRegistrar r) {
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (Staat staat, IPayloadContext context) -> ontvanger.accept(staat));
    }

    /** Stuurt de vlaggen naar de client van de speler; fouten bij het sturen worden genegeerd. */
    static void sync(ServerPlayer p) {
        try {
            // Players without a connection, such as mock players, get nothing sent.
            if (p.connection != null) {
                KernPayloads.stuur(p, new Staat(BewegingData.opgelost(p, "zwaan") ? BALLET : 0));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Wat de client moet weten: vlaggen, nu alleen BALLET als de zwaanpuzzel is opgelost.
     */
    public record Staat(int vlaggen) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Staat> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_z8beweging_staat"));
        /**
         * Sent as a var-int, so small flag values take one byte.
         */
        public static final StreamCodec<ByteBuf, Staat> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Staat::new, Staat::vlaggen);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

/*
 * Defines the single client-bound packet of the zone 9 games, an int of state bits, and the
 * server-side helpers that send it. register pairs Staat's var-int codec with a handler that runs
 * on the client's main thread and passes the bits to staatOntvanger, which does nothing until
 * client code replaces it. stuur skips players without a connection and swallows runtime errors,
 * so a failed send never reaches the caller.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import io.netty.buffer.ByteBuf;

import java.util.function.IntConsumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;

/**
 * Pakketjes van de zone-9-spellen naar de client.
 */
public final class Z9SpelPayloads {

    public static final int LINKS = 1;

    private Z9SpelPayloads() {
    }

    /** Krijgt op de client de bits van de spelstaat binnen. */
    public static IntConsumer staatOntvanger = s -> {
    };

    static void register(PayloadRegistrar r) {
        // enqueueWork moves the handling off the network thread onto the client's main thread
        // before the receiver is called.
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (Staat p, IPayloadContext c) -> c.enqueueWork(() -> staatOntvanger.accept(p.bits())));
    }

    public static void staat(ServerPlayer p, int bits) {
        stuur(p, new Staat(bits));
    }

    public static void stuur(ServerPlayer p, CustomPacketPayload plank) {
        // Een mislukt pakketje mag nooit laten crashen.
        try {
            // Without a connection there is nothing to send to, so the packet is dropped.
            if (p.connection != null) {
                KernPayloads.stuur(p, plank);
            }
        } catch (RuntimeException e) {
            // Genegeerd: dan mist de client dit pakketje.
        }
    }

    /** De spelstaat als bits. */
    public record Staat(int bits) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Staat> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_z9_spelstaat"));

        /**
         * VAR_INT writes small values in fewer bytes than a fixed four-byte int.
         */
        public static final StreamCodec<ByteBuf, Staat> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(Staat::new, Staat::bits);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Netwerkpakketten van de raid: de stand gaat van server naar client. */
public final class Z7RaidPayloads {
    static void register(PayloadRegistrar r) {
        // Delegates to the replaceable ontvanger field, so the client side can install its own
        // handler. By default a received state does nothing.
        r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (m, c) -> ontvanger.accept(m.t()));
    }

    /** De stand van de raid als tag. */
    public record Staat(CompoundTag t) implements CustomPacketPayload {
        /**
         * Both sides must register this same id for the payload to be matched.
         */
        public static final Type<Staat> TYPE =
                new Type<>(Guhs.id("vr_z7raid"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Staat> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Staat::t, Staat::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Verwerkt een ontvangen stand aan de clientkant. */
    public static Consumer<CompoundTag> ontvanger = t -> {
    };

    /** Telt het verstuurde — een test leest het af. */
    public static int verstuurd;

    private Z7RaidPayloads() {
    }

    static void stuur(ServerPlayer p, CompoundTag t) {
        // Counted before the connection check, so attempts are counted even when nothing is sent.
        verstuurd++;
        if (p.connection != null) PacketDistributor.sendToPlayer(p, new Staat(t));
    }
}

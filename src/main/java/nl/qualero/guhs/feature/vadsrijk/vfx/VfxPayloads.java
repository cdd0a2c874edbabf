package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** VFX over de draad: de server stuurt een [Fx]-payload naar een speler; aan de client-kant
 * wordt elke ontvangen payload doorgegeven aan [#ontvanger]. */
public final class VfxPayloads {
    /** Krijgt elke ontvangen [Fx]; standaard doet hij niets. */
    public static Consumer<Fx> ontvanger = m -> {};

    /** Aantal verstuurde payloads. */
    public static int verstuurd;

    private VfxPayloads() {}

    static void register(PayloadRegistrar r) {
        // ontvanger is read on every receive, so a consumer assigned later still gets all
        // following payloads. Until then they are dropped.
        r.playToClient(Fx.TYPE, Fx.STREAM_CODEC, (Fx m, IPayloadContext c) -> ontvanger.accept(m));
    }

    static void stuur(ServerPlayer p, String soort, CompoundTag tag) {
        // Counted before the connection check, so this counts send attempts, not deliveries.
        verstuurd++;
        if (p.connection != null) {
            PacketDistributor.sendToPlayer(p, new Fx(soort, tag));
        }
    }

    /** Eén VFX-opdracht.
     * @param soort het soort effect
     * @param d bijbehorende data als NBT-compound */
    public record Fx(String soort, CompoundTag d) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fx> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_vfx"));

        /**
         * Field order, soort then d, defines the wire layout. Both sides must decode in this same
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fx> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Fx::soort,
                ByteBufCodecs.COMPOUND_TAG, Fx::d,
                Fx::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

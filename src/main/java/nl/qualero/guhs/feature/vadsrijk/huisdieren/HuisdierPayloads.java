package nl.qualero.guhs.feature.vadsrijk.huisdieren;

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

/**
 * Netwerk-pakketjes voor het huisdieren-scherm: de server stuurt de schermdata,
 * en de speler stuurt zijn acties terug.
 */
public final class HuisdierPayloads {

    /** Wordt aangeroepen bij een binnenkomend scherm; standaard doet hij niets. */
    public static java.util.function.Consumer<Scherm> schermOntvanger = s -> {};

    private HuisdierPayloads() {
    }

    /**
     * Packets arriving while schermOntvanger is still the default are silently dropped.
     */
    static void register(PayloadRegistrar r) {
        // Server → speler: de gegevens voor het huisdieren-scherm.
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC,
                (s, ctx) -> schermOntvanger.accept(s));
        // Speler → server: een actie uit het scherm.
        r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (d, ctx) -> {
            // Only a server-side player is handled; any other context is ignored. actie and id are
            // passed on exactly as received from the client.
            var spelerAt = ctx.player();
            if (spelerAt instanceof ServerPlayer sp) {
                Huisdieren.doe(sp, d.actie(), d.id());
            }
        });
    }

    /**
     * The sending side has no effect unless the client has replaced schermOntvanger.
     */
    static void stuur(ServerPlayer p, Scherm s) {
        PacketDistributor.sendToPlayer(p, s);
    }

    /** Server → speler: de door de server opgebouwde gegevens voor het scherm. */
    public record Scherm(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Scherm> TYPE =
                new Type<>(Guhs.id("vr_huisdier_scherm"));
        /**
         * The whole screen state travels as one compound tag, so its layout is set only by the
         * code that builds it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.COMPOUND_TAG, Scherm::data,
                        Scherm::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Speler → server: een actie in het huisdieren-scherm. `actie` = welke actie;
     *  `id` = het betreffende id. */
    public record Doe(String actie, String id) implements CustomPacketPayload {
        public static final Type<Doe> TYPE =
                new Type<>(Guhs.id("vr_huisdier_doe"));
        /**
         * Wire order follows the field order here, actie then id. Both sides use this same codec,
         * so changing the order changes the packet format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Doe> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Doe::actie,
                        ByteBufCodecs.STRING_UTF8, Doe::id,
                        Doe::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

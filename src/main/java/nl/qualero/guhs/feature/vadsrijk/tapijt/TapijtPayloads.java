package nl.qualero.guhs.feature.vadsrijk.tapijt;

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

/** Payload van de Vliegend-Tapijt-feature: de balanswaarden van de server naar de client.
 * Geregistreerd vanuit {@code TapijtRegistry.payloads}. */
public final class TapijtPayloads {
    private TapijtPayloads() {}

    /** Registreer het balans-payload; de client neemt de waarden over. */
    static void register(PayloadRegistrar r) {
        // The client replaces its balance values with the received tag.
        r.playToClient(Balans.TYPE, Balans.STREAM_CODEC,
                (Balans p, IPayloadContext c) -> TapijtBalans.vanTag(p.waarden()));
    }

    /** Stuur de huidige balanswaarden naar een speler. */
    static void stuur(ServerPlayer p) {
        // This sends the server's current values, which the handler in register applies on the
        // client.
        PacketDistributor.sendToPlayer(p, new Balans(TapijtBalans.alsTag()));
    }

    /** De balanswaarden als tag. */
    public record Balans(CompoundTag waarden) implements CustomPacketPayload {
        /**
         * Server and client must both register this id for the payload to be recognised.
         */
        public static final CustomPacketPayload.Type<Balans> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_tapijt_balans"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Balans> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Balans::waarden,
                Balans::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

}

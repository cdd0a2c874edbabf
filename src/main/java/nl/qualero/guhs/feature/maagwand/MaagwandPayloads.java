package nl.qualero.guhs.feature.maagwand;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Netwerk-berichten van de Maagwand: het server→client sync-pakket ([Sync]) met de laag en de teller, die de klant in `Maagwand.klantLaag`/`klantTeller` bewaart. */
public final class MaagwandPayloads {

    private MaagwandPayloads() {}

    /** Server → klant: de actieve laag en de teller ervan. */
    public record Sync(int laag, int teller) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(Guhs.id("maagwand_sync"));
        /**
         * Both fields are VAR_INTs and are read back in the same order, laag then teller, so the
         * order must match on both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Sync::laag, ByteBufCodecs.VAR_INT, Sync::teller, Sync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * This overwrites the client mirror that MaagwandClient reads every frame.
         */
        public static void handle(Sync p, IPayloadContext ctx) {
            Maagwand.klantLaag = p.laag();
            Maagwand.klantTeller = p.teller();
        }
    }

    /** Registreert het sync-pakket (server→client). */
    static void register(PayloadRegistrar r) {
        // playToClient means this packet is only ever sent from server to client.
        r.playToClient(Sync.TYPE, Sync.STREAM_CODEC, Sync::handle);
    }
}

/*
 * Defines this group's only network message, sent from server to client: a single boolean that the
 * codec writes as one byte and that the client handler forwards to Walviszicht.lokaal. register
 * has to be given the mod's payload registrar so both sides agree on the type id and codec.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

public final class E2ZweversPayloads {

    public record Zicht(boolean ziet) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Zicht> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("einde2_zwevers_walviszicht"));

        public static final StreamCodec<FriendlyByteBuf, Zicht> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Zicht::ziet,
                Zicht::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs only on the receiving client, because the payload is registered play-to-client; the
         * context is not used.
         */
        public static void handle(final Zicht payload, final IPayloadContext context) {
            Walviszicht.lokaal(payload.ziet());
        }
    }

    public static void register(final PayloadRegistrar registrar) {
        registrar.playToClient(Zicht.TYPE, Zicht.STREAM_CODEC, Zicht::handle);
    }

    private E2ZweversPayloads() {}
}

/*
 * Carries Momo's on-shoulder state from the server to clients in a MomoSchouder payload keyed by
 * entity id. The server builds it with bericht and sends it either through sync or straight to one
 * watcher on tracking start. On the client, handle adds or removes that id in CLIENT_SCHOUDERS.
 * register, called from E2AppaFeature.payloads, must run before any payload is sent.
 */
package nl.qualero.guhs.feature.einde2.appa;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.network.ModNetworking;

/** Netwerk-payloads van de Appa/Momo-feature; registratie via E2AppaFeature.payloads. */
public final class E2AppaPayloads {
    private E2AppaPayloads() {}

    public record MomoSchouder(int speler, boolean heeft) implements CustomPacketPayload {
        public static final Type<MomoSchouder> TYPE = new Type<>(Guhs.id("einde2_appa_momo_schouder"));

        /**
         * The field order VAR_INT then BOOL fixes the wire format; encoding and decoding both
         * follow it.
         */
        public static final StreamCodec<FriendlyByteBuf, MomoSchouder> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, MomoSchouder::speler,
                        ByteBufCodecs.BOOL, MomoSchouder::heeft,
                        MomoSchouder::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Client: bijhouden van welke spelers Momo op hun schouder hebben. */
        public static void handle(MomoSchouder p, IPayloadContext context) {
            // The set drops duplicates, so repeating the same state changes nothing.
            if (p.heeft()) {
                CLIENT_SCHOUDERS.add(p.speler());
            } else {
                CLIENT_SCHOUDERS.remove(p.speler());
            }
        }
    }

    /** Client-kant: entity-ids van spelers met Momo op hun schouder. */
    public static final Set<Integer> CLIENT_SCHOUDERS = ConcurrentHashMap.newKeySet();

    /** Of deze speler Momo op z'n schouder heeft. */
    static MomoSchouder bericht(ServerPlayer player) {
        // Uses the entity id, not the UUID, so the state matches only the entity instance current
        // on the client.
        return new MomoSchouder(player.getId(), Momo.opSchouder(player));
    }

    /** Stuur de schouder-stand naar de speler zelf en iedereen binnen volgbereik. */
    static void sync(ServerPlayer player) {
        MomoSchouder bericht = bericht(player);
        // clientTrackingRange counts chunks, so it is multiplied by 16 for blocks plus one chunk
        // of slack: a range of 10 gives 176 blocks, compared as 30976 squared.
        int bereik = player.getType().clientTrackingRange() * 16 + 16;
        for (ServerPlayer p : player.level().players()) {
            // The player always receives its own state; others are checked by squared distance,
            // and only players in the same level.
            if (p == player || p.distanceToSqr(player) <= (double) bereik * bereik) {
                ModNetworking.sendTo(p, bericht);
            }
        }
    }

    static void register(PayloadRegistrar registrar) {
        // playToClient registers the payload for server-to-client sending only, with handle
        // running on the client.
        registrar.playToClient(MomoSchouder.TYPE, MomoSchouder.STREAM_CODEC, MomoSchouder::handle);
    }
}

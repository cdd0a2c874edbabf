/*
 * A client-to-server packet carries a player's chosen town-life level as a var-int index. The
 * registered handler clamps that index into the range of StadsLeven.Niveau and stores the level in
 * StadsLeven.NIVEAU under the player's UUID.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Pakketten van het stadsleven. */
public final class StadslevenPayloads {

    /** Van client naar server: het gekozen stadslevenniveau, als index in {@link StadsLeven.Niveau}. */
    public record Stand(int niveau) implements CustomPacketPayload {
        public static final Type<Stand> TYPE = new Type<>(Guhs.id("vr_stadsleven_stand"));
        /**
         * The only field is written as a var-int and decoded through the record constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Stand> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Stand::niveau,
                Stand::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private StadslevenPayloads() {
    }

    static void register(PayloadRegistrar r) {
        r.playToServer(Stand.TYPE, Stand.STREAM_CODEC, (Stand stand, IPayloadContext context) -> {
            Player player = context.player();
            // Only server-side players are handled. The clamp turns -3 into the first level and 99
            // into the last, so a bad index cannot throw. A new choice replaces the player's
            // earlier one.
            if (player instanceof ServerPlayer sp) {
                // de index wordt binnen de geldige niveaus geklemd
                StadsLeven.Niveau[] n = StadsLeven.Niveau.values();
                StadsLeven.NIVEAU.put(sp.getUUID(),
                        n[Math.max(0, Math.min(n.length - 1, stand.niveau()))]);
            }
        });
    }
}

/*
 * Defines one client-to-server payload that asks the server to place a gift, carrying which hand
 * holds it, the origin position and a turn value. register binds the payload's type and codec to a
 * handler that forwards the three fields to SurprisePlaatsen.plaats, but only when the sender is a
 * server-side player.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Eén netwerkpakketje: "plaats m'n cadeau", met hand, oorsprong en draai. */
public final class LootjesPayloads {

    public record Plaats(boolean hoofdhand, BlockPos oorsprong, int draai) implements CustomPacketPayload {
        public static final Type<Plaats> TYPE = new Type<>(Guhs.id("guhwinter_surprise_plaats"));
        /**
         * The codec writes the boolean, the position and then the turn as a VarInt, in
         * record-component order; both sides must use this same order or the fields are misread.
         */
        public static final StreamCodec<FriendlyByteBuf, Plaats> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Plaats::hoofdhand,
                BlockPos.STREAM_CODEC, Plaats::oorsprong,
                ByteBufCodecs.VAR_INT, Plaats::draai, Plaats::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Plaats.TYPE, Plaats.STREAM_CODEC, (Plaats p, IPayloadContext c) -> {
            Player speler = c.player();
            // Any sender that is not a ServerPlayer is ignored without a reply.
            if (speler instanceof ServerPlayer sp) {
                SurprisePlaatsen.plaats(sp, p.hoofdhand(), p.oorsprong(), p.draai());
            }
        });
    }

    private LootjesPayloads() {
    }
}

/*
 * Defines the three custom network payloads of the weather feature, each with its own type id and
 * stream codec, and registers their handlers. Zones and Open go from server to client and are
 * passed to replaceable consumer hooks that start as no-ops, so client code must assign those
 * hooks before the packets have any effect. Kies goes from client to server and is applied to the
 * weather block entity at the sent position, after a distance and block-entity check. register has
 * to run with the payload registrar for any of these types to be sendable.
 */
package nl.qualero.guhs.feature.weer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

public final class WeerPayloads {

    /**
     * Client-side hook for received zone packets; it is public and mutable, and the default lambda
     * discards the payload.
     */
    public static Consumer<Zones> zonesOntvanger = p -> {
    };

    private WeerPayloads() {
    }

    /** server → client: de weerzones. */
    public record Zones(List<Long> plekken, List<Integer> weertjes, List<Integer> stralen)
            implements CustomPacketPayload {
        public static final Type<Zones> TYPE = new Type<>(Guhs.id("weer_zones"));
        /**
         * Each of the three lists is encoded on its own and capped at 256 entries by the list
         * codec, so a larger list fails to encode or decode; positions go out as variable-length
         * longs, the other two as variable-length ints.
         */
        public static final StreamCodec<FriendlyByteBuf, Zones> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(256)), Zones::plekken,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256)), Zones::weertjes,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256)), Zones::stralen,
                        Zones::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Zones p, IPayloadContext ctx) {
            // The context is not used; the payload goes straight to whatever hook is installed at
            // that moment.
            zonesOntvanger.accept(p);
        }
    }

    /**
     * Client-side hook that opens the menu; like zonesOntvanger it does nothing until replaced.
     */
    public static Consumer<Open> menuOpener = p -> {
    };

    /** server → client: open het weermenu op deze vadser. */
    public record Open(BlockPos pos, int weertje, boolean kracht, List<String> ontgrendeld,
                       int straal, int kosten) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("weer_open"));
        /**
         * The weather travels as its ordinal, as sent by WeerVadserBlockEntity.open, and the
         * unlocked ids are capped at 32 strings of at most 32 UTF-8 characters each.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, Open::pos,
                        ByteBufCodecs.VAR_INT, Open::weertje,
                        ByteBufCodecs.BOOL, Open::kracht,
                        ByteBufCodecs.stringUtf8(32).apply(ByteBufCodecs.list(32)), Open::ontgrendeld,
                        ByteBufCodecs.VAR_INT, Open::straal,
                        ByteBufCodecs.VAR_INT, Open::kosten,
                        Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Open p, IPayloadContext ctx) {
            menuOpener.accept(p);
        }
    }

    /** client → server: kies een (ontgrendeld) weertje. */
    public record Kies(BlockPos pos, int weertje) implements CustomPacketPayload {
        public static final Type<Kies> TYPE = new Type<>(Guhs.id("weer_kies"));
        public static final StreamCodec<FriendlyByteBuf, Kies> STREAM_CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, Kies::pos, ByteBufCodecs.VAR_INT,
                        Kies::weertje, Kies::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Kies p, IPayloadContext ctx) {
            // 144 is 12 squared, so the sender must be closer than 12 blocks to the block centre;
            // comparing squared distances avoids a square root. If the position holds no weather
            // block entity, the packet is ignored, and the unlock check itself happens in kies.
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.distanceToSqr(p.pos().getCenter()) < 144
                    && sp.level().getBlockEntity(p.pos()) instanceof WeerVadserBlockEntity be) {
                be.kies(sp, Weertje.byIndex(p.weertje()));
            }
        }
    }

    /**
     * Zones and Open are registered as play-to-client and Kies as play-to-server, matching the
     * direction each handler expects.
     */
    static void register(PayloadRegistrar reg) {
        reg.playToClient(Zones.TYPE, Zones.STREAM_CODEC, Zones::handle);
        reg.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
        reg.playToServer(Kies.TYPE, Kies.STREAM_CODEC, Kies::handle);
    }
}

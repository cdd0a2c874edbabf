/*
 * Defines the network messages for the winter games (race, oliebollen stall and shop) and
 * registers each one with its direction and handler. Messages sent to the client go to the static
 * Consumer hooks, which client code swaps in. Messages sent to the server are passed to
 * Pepernotenrace, Oliebollen or GuhwinterWinkel, but only when the sender is a ServerPlayer.
 * Leaderboards travel as an NBT compound: regels writes it and leesRegels reads it back. Each
 * record pairs a Type id with a StreamCodec, and the codec's field order is the wire layout both
 * sides must share.
 */
package nl.qualero.guhs.feature.guhwinter.spellen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/**
 * De pakketten voor de spellen. De server beslist; de client meldt alleen wat
 * hij gedaan heeft.
 */
public final class SpellenPayloads {
    // Worden aan de clientkant gezet; standaard doen ze niets.
    public static volatile java.util.function.Consumer<RaceOpen> raceOpener = p -> {};
    /**
     * The hooks are volatile so that a replacement set on one thread is seen by handlers running
     * on another.
     */
    public static volatile java.util.function.Consumer<RaceUitslag> raceUitslag = p -> {};
    public static volatile java.util.function.Consumer<OlieOpen> olieOpener = p -> {};
    public static volatile java.util.function.Consumer<WinkelOpen> winkelOpener = p -> {};
    public static volatile java.util.function.Consumer<WinkelStand> winkelStand = p -> {};

    /**
     * Upper bound on the length of the RaceKlaar invoer byte array; ByteBufCodecs.byteArray
     * rejects a longer array while decoding instead of allocating it.
     */
    private static final int MAX_INVOER = 6814;

    /** Zet de ranglijst, met namen en scores, om in NBT. */
    public static net.minecraft.nbt.CompoundTag regels(java.util.List<SpellenData.Regel> top) {
        // Writes one compound per entry, in list order, under the short keys N and S. Two entries
        // give {R:[{N:"a",S:5},{N:"b",S:3}]}, and an empty list still gives a tag holding an empty
        // R list.
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (SpellenData.Regel r : top) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putString("N", r.naam());
            t.putInt("S", r.score());
            l.add(t);
        }
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("R", l);
        return tag;
    }

    /**
     * The name/score pair that leesRegels produces on the reading side.
     */
    public record Regel(String naam, int score) {}

    /** Leest de ranglijst terug uit NBT: naam en score per regel. */
    public static java.util.List<Regel> leesRegels(net.minecraft.nbt.CompoundTag tag) {
        java.util.List<Regel> uit = new java.util.ArrayList<>();
        // A missing R gives an empty list, so an empty tag reads as an empty leaderboard.
        // Non-compound elements are skipped, a missing N becomes "?" and a missing S becomes 0.
        for (net.minecraft.nbt.Tag t : tag.getListOrEmpty("R")) {
            if (t instanceof net.minecraft.nbt.CompoundTag c) {
                uit.add(new Regel(c.getStringOr("N", "?"), c.getIntOr("S", 0)));
            }
        }
        return uit;
    }

    /** Een lege tag in plaats van null. */
    private static net.minecraft.nbt.CompoundTag orEmpty(net.minecraft.nbt.CompoundTag t) {
        // Used by the RaceUitslag decoder, because readNbt can return null. Readers of top can
        // then call leesRegels without a null check.
        return t == null ? new net.minecraft.nbt.CompoundTag() : t;
    }

    /**
     * Any context whose player is not a ServerPlayer drops the message without running the action.
     * The action gets the sending player as its argument.
     */
    private static void server(net.neoforged.neoforge.network.handling.IPayloadContext context,
            java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> doe) {
        if (context.player() instanceof net.minecraft.server.level.ServerPlayer p) {
            doe.accept(p);
        }
    }

    /**
     * Every Type is registered exactly once, with its direction. Server-bound handlers pass the
     * sending player plus the payload fields to the game logic, which decides the outcome.
     */
    static void register(net.neoforged.neoforge.network.registration.PayloadRegistrar registrar) {
        // The lambda reads raceOpener each time a message arrives, so a hook assigned after
        // registration still takes effect. The same holds for the other client hooks.
        registrar.playToClient(RaceOpen.TYPE, RaceOpen.STREAM_CODEC, (p, c) -> raceOpener.accept(p));
        registrar.playToServer(RaceStart.TYPE, RaceStart.STREAM_CODEC, (p, c)
                -> server(c, pl -> Pepernotenrace.start(pl, p.pos(), p.seed())));
        registrar.playToServer(RaceKlaar.TYPE, RaceKlaar.STREAM_CODEC, (p, c)
                -> server(c, pl -> Pepernotenrace.klaar(pl, p.pos(), p.seed(), p.stappen(), p.invoer())));
        registrar.playToClient(RaceUitslag.TYPE, RaceUitslag.STREAM_CODEC, (p, c) -> raceUitslag.accept(p));
        registrar.playToServer(RaceStop.TYPE, RaceStop.STREAM_CODEC,
                (p, c) -> server(c, pl -> Pepernotenrace.stop(pl)));
        registrar.playToClient(OlieOpen.TYPE, OlieOpen.STREAM_CODEC, (p, c) -> olieOpener.accept(p));
        registrar.playToServer(OlieKlaar.TYPE, OlieKlaar.STREAM_CODEC, (p, c)
                -> server(c, pl -> Oliebollen.klaar(pl, p.spel(), p.score(), p.klaar())));
        registrar.playToClient(WinkelOpen.TYPE, WinkelOpen.STREAM_CODEC, (p, c) -> winkelOpener.accept(p));
        registrar.playToServer(WinkelKoop.TYPE, WinkelKoop.STREAM_CODEC,
                (p, c) -> server(c, pl -> GuhwinterWinkel.koop(pl, p.waar())));
        registrar.playToClient(WinkelStand.TYPE, WinkelStand.STREAM_CODEC, (p, c) -> winkelStand.accept(p));
    }

    private SpellenPayloads() {}

    /**
     * Sent to the client to open the race. It carries the position, the seed, the leaderboard as
     * the tag from regels, a best score and a flag.
     */
    public record RaceOpen(BlockPos pos, long seed, net.minecraft.nbt.CompoundTag top, int best, boolean eersteGehad)
            implements CustomPacketPayload {
        public static final Type<RaceOpen> TYPE = new Type<>(Guhs.id("guhwinter_race_open"));
        /**
         * composite encodes the fields in the listed order and rebuilds the record through the
         * canonical constructor in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, RaceOpen> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, RaceOpen::pos,
                ByteBufCodecs.VAR_LONG, RaceOpen::seed,
                ByteBufCodecs.COMPOUND_TAG, RaceOpen::top,
                ByteBufCodecs.VAR_INT, RaceOpen::best,
                ByteBufCodecs.BOOL, RaceOpen::eersteGehad,
                RaceOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent by the client to start a race at pos with the seed it was given.
     */
    public record RaceStart(BlockPos pos, long seed) implements CustomPacketPayload {
        public static final Type<RaceStart> TYPE = new Type<>(Guhs.id("guhwinter_race_start"));
        public static final StreamCodec<FriendlyByteBuf, RaceStart> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, RaceStart::pos,
                ByteBufCodecs.VAR_LONG, RaceStart::seed,
                RaceStart::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client's report of a finished race: the same pos and seed, a step count and the raw
     * input bytes, capped at MAX_INVOER.
     */
    public record RaceKlaar(BlockPos pos, long seed, int stappen, byte[] invoer)
            implements CustomPacketPayload {
        public static final Type<RaceKlaar> TYPE = new Type<>(Guhs.id("guhwinter_race_klaar"));
        public static final StreamCodec<FriendlyByteBuf, RaceKlaar> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, RaceKlaar::pos,
                ByteBufCodecs.VAR_LONG, RaceKlaar::seed,
                ByteBufCodecs.VAR_INT, RaceKlaar::stappen,
                ByteBufCodecs.byteArray(MAX_INVOER), RaceKlaar::invoer,
                RaceKlaar::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The server's race verdict for the client. It holds validity, score, amount received, place,
     * record flag, seed, leaderboard and best score.
     */
    public record RaceUitslag(BlockPos pos, boolean geldig, int score, int gekregen, int plaats,
            boolean record, long seed, net.minecraft.nbt.CompoundTag top, int best)
            implements CustomPacketPayload {
        public static final Type<RaceUitslag> TYPE = new Type<>(Guhs.id("guhwinter_race_uitslag"));
        /**
         * Hand-written codec, so the writer below and the reader must keep exactly the same field
         * order. Unlike the VAR_LONG in the other records, the seed here is a fixed eight-byte
         * long.
         */
        public static final StreamCodec<FriendlyByteBuf, RaceUitslag> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos());
                    buf.writeBoolean(p.geldig());
                    buf.writeVarInt(p.score());
                    buf.writeVarInt(p.gekregen());
                    buf.writeVarInt(p.plaats());
                    buf.writeBoolean(p.record());
                    buf.writeLong(p.seed());
                    buf.writeNbt(p.top());
                    buf.writeVarInt(p.best());
                },
                buf -> new RaceUitslag(buf.readBlockPos(), buf.readBoolean(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readLong(),
                        orEmpty(buf.readNbt()), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client's request to stop; the handler only passes on the player.
     */
    public record RaceStop(BlockPos pos) implements CustomPacketPayload {
        public static final Type<RaceStop> TYPE = new Type<>(Guhs.id("guhwinter_race_stop"));
        public static final StreamCodec<FriendlyByteBuf, RaceStop> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, RaceStop::pos,
                RaceStop::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // --------------------------------------------------------------------
    // De oliebollenkraam
    // --------------------------------------------------------------------

    public record OlieOpen(int spel, boolean airfryer, long seed) implements CustomPacketPayload {
        /**
         * Sent to the client to open the stall, with the game number, the airfryer flag and a
         * seed.
         */
        public static final Type<OlieOpen> TYPE = new Type<>(Guhs.id("guhwinter_olie_open"));
        public static final StreamCodec<FriendlyByteBuf, OlieOpen> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OlieOpen::spel,
                ByteBufCodecs.BOOL, OlieOpen::airfryer,
                ByteBufCodecs.VAR_LONG, OlieOpen::seed,
                OlieOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client's result for the stall: game number, score and whether it finished.
     */
    public record OlieKlaar(int spel, int score, boolean klaar) implements CustomPacketPayload {
        public static final Type<OlieKlaar> TYPE = new Type<>(Guhs.id("guhwinter_olie_klaar"));
        public static final StreamCodec<FriendlyByteBuf, OlieKlaar> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OlieKlaar::spel,
                ByteBufCodecs.VAR_INT, OlieKlaar::score,
                ByteBufCodecs.BOOL, OlieKlaar::klaar,
                OlieKlaar::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // --------------------------------------------------------------------
    // De pepernotenwinkel
    // --------------------------------------------------------------------

    public record WinkelOpen(int pepernoten, java.util.List<Integer> prijzen) implements CustomPacketPayload {
        public static final Type<WinkelOpen> TYPE = new Type<>(Guhs.id("guhwinter_winkel_open"));
        /**
         * list(32) caps the price list at 32 entries while decoding, and each price is a VAR_INT.
         */
        public static final StreamCodec<FriendlyByteBuf, WinkelOpen> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, WinkelOpen::pepernoten,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(32)), WinkelOpen::prijzen,
                WinkelOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The client's purchase request; waar is passed unchanged to GuhwinterWinkel.koop.
     */
    public record WinkelKoop(int waar) implements CustomPacketPayload {
        public static final Type<WinkelKoop> TYPE = new Type<>(Guhs.id("guhwinter_winkel_koop"));
        public static final StreamCodec<FriendlyByteBuf, WinkelKoop> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, WinkelKoop::waar,
                WinkelKoop::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The server's answer to a purchase: the new pepernoten count, the item and whether the
     * purchase went through.
     */
    public record WinkelStand(int pepernoten, int waar, boolean gelukt) implements CustomPacketPayload {
        public static final Type<WinkelStand> TYPE = new Type<>(Guhs.id("guhwinter_winkel_stand"));
        public static final StreamCodec<FriendlyByteBuf, WinkelStand> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, WinkelStand::pepernoten,
                ByteBufCodecs.VAR_INT, WinkelStand::waar,
                ByteBufCodecs.BOOL, WinkelStand::gelukt,
                WinkelStand::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

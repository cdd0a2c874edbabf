/*
 * Carries the Sherlock board over the network. The server sends the whole board state as one NBT
 * compound in a Bord, and the client answers each press with a BordActie of three short strings.
 * Incoming boards go to the replaceable bordOntvanger hook, which does nothing until client code
 * sets it. Incoming actions go to Sherlock.bordActie.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Het Sherlock-Bord over het net: de staat gaat als één {@link Bord}, een kaartje-druk komt als een
 * {@link BordActie} terug.
 */
public final class SherlockPayloads {
    /** Haak aan de client-kant die een ontvangen bord afhandelt. */
    public static Consumer<Bord> bordOntvanger = b -> {};

    static void register(PayloadRegistrar r) {
        // The handler reads bordOntvanger each time a packet arrives, so a consumer assigned after
        // registration is still used.
        r.playToClient(Bord.TYPE, Bord.STREAM_CODEC, (b, ctx) -> bordOntvanger.accept(b));
        r.playToServer(BordActie.TYPE, BordActie.STREAM_CODEC, SherlockPayloads::opActie);
    }

    private static void opActie(BordActie a, IPayloadContext ctx) {
        // Actions whose context player is not a ServerPlayer are dropped without effect; otherwise
        // soort, a and b reach Sherlock unchanged.
        if (ctx.player() instanceof ServerPlayer sp) Sherlock.bordActie(sp, a.soort(), a.a(), a.b());
    }

    private SherlockPayloads() {}

    /** De staat van het bord. */
    public record Bord(CompoundTag staat) implements CustomPacketPayload {
        public static final Type<Bord> TYPE = new Type<>(Guhs.id("sherlock_bord"));
        public static final StreamCodec<FriendlyByteBuf, Bord> STREAM_CODEC =
                StreamCodec.ofMember(Bord::write, Bord::new);

        /**
         * Decoding reads exactly the one compound that write puts in, so the two must stay in
         * step.
         */
        private Bord(FriendlyByteBuf buf) { this(buf.readNbt()); }
        private void write(FriendlyByteBuf buf) { buf.writeNbt(this.staat); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Eén druk op het bord, van de client naar de server. */
    public record BordActie(String soort, String a, String b) implements CustomPacketPayload {
        public static final Type<BordActie> TYPE = new Type<>(Guhs.id("sherlock_bord_actie"));
        public static final StreamCodec<FriendlyByteBuf, BordActie> STREAM_CODEC =
                StreamCodec.ofMember(BordActie::write, BordActie::new);

        /**
         * Read order and length caps (16, 64, 64 characters) mirror write below. FriendlyByteBuf
         * refuses a longer string on either side, so changing only one side breaks the packet.
         */
        private BordActie(FriendlyByteBuf buf) { this(buf.readUtf(16), buf.readUtf(64), buf.readUtf(64)); }
        private void write(FriendlyByteBuf buf) {
            buf.writeUtf(this.soort, 16);
            buf.writeUtf(this.a, 64);
            buf.writeUtf(this.b, 64);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}

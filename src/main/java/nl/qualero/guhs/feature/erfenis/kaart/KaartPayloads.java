/*
 * Defines the map and orders network packets, with a byte codec and a handler for each. Vraag,
 * Actie and BestelActie travel from client to server. Their handlers queue work on the main thread
 * and call KaartServer or Bestellingen only when the sender is a ServerPlayer. Kaart and
 * BestelLijst travel back to the client and are passed to the consumers in KLANT and BESTEL_KLANT.
 * Until register has been called with the mod's registrar, none of these packets can be sent or
 * received.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De pakketten van de kaart en de bestellingen.
 *
 * <p>Handelingen gaan naar de server; de server stuurt een {@link Kaart} of {@link BestelLijst}
 * terug naar de klant.</p>
 */
public final class KaartPayloads {

    /**
     * Static holder only; no instances are made.
     */
    private KaartPayloads() {}

    /** Registreer de pakketten op het kanaal van de mod. */
    public static void register(PayloadRegistrar registrar) {
        // Each TYPE id and codec must be registered identically on both sides. playToServer and
        // playToClient fix the direction each packet may travel.
        registrar.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, Vraag::handle);
        registrar.playToServer(Actie.TYPE, Actie.STREAM_CODEC, Actie::handle);
        registrar.playToClient(Kaart.TYPE, Kaart.STREAM_CODEC, Kaart::handle);
        registrar.playToServer(BestelActie.TYPE, BestelActie.STREAM_CODEC, BestelActie::handle);
        registrar.playToClient(BestelLijst.TYPE, BestelLijst.STREAM_CODEC, BestelLijst::handle);
    }

    /** Vraag de server om het beeld van de kaart. */
    public record Vraag(boolean open) implements CustomPacketPayload {
        public static final Type<Vraag> TYPE = new Type<>(Guhs.id("erfenis_kaart_vraag"));
        /**
         * Only the open flag goes on the wire, as a single boolean.
         */
        public static final StreamCodec<FriendlyByteBuf, Vraag> STREAM_CODEC = StreamCodec.ofMember(
                (v, b) -> b.writeBoolean(v.open), b -> new Vraag(b.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(Vraag v, IPayloadContext context) {
            // enqueueWork moves the call from the network thread to the main thread. The
            // instanceof check drops the request when the context player is not a ServerPlayer.
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer p) KaartServer.stuur(p, v.open);
            });
        }
    }

    /** Eén handeling op een dorp. */
    public record Actie(int soort, UUID dorp) implements CustomPacketPayload {
        /** De handelingen. */
        public static final int BEZOEK = 0;
        /**
         * These soort values are matched in KaartServer.actie, and any other value does nothing
         * there.
         */
        public static final int BOVENAANZICHT = 1;
        public static final int BESTELLINGEN = 2;
        /** Helpen bouwen. */
        public static final int HULP_BOUW = 3;
        /** Helpen met een bestelling. */
        public static final int HULP_BESTELLING = 4;

        public static final Type<Actie> TYPE = new Type<>(Guhs.id("erfenis_kaart_actie"));
        /**
         * Writes soort as a varint followed by the UUID. The reader takes them back in the same
         * order.
         */
        public static final StreamCodec<FriendlyByteBuf, Actie> STREAM_CODEC = StreamCodec.ofMember(
                (v, b) -> { b.writeVarInt(v.soort); b.writeUUID(v.dorp); },
                b -> new Actie(b.readVarInt(), b.readUUID()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(Actie a, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer p) KaartServer.actie(p, a.soort, a.dorp);
            });
        }
    }

    /** Het beeld van de wereld. */
    public record Kaart(long seed, @Nullable UUID eigen, boolean open, long serverNu,
                        List<KaartDorp> dorpen, List<KaartNieuws> nieuws,
                        net.minecraft.nbt.CompoundTag extra) implements CustomPacketPayload {
        public static final Type<Kaart> TYPE = new Type<>(Guhs.id("erfenis_kaart"));
        /**
         * write is an instance method used as the encoder, while read is static because it has no
         * instance yet.
         */
        public static final StreamCodec<FriendlyByteBuf, Kaart> STREAM_CODEC = StreamCodec.ofMember(Kaart::write, b -> read(b));

        private void write(FriendlyByteBuf buf) {
            buf.writeLong(seed);
            // A presence flag comes before the UUID, so a null eigen costs one boolean instead of
            // sixteen bytes.
            buf.writeBoolean(eigen != null);
            if (eigen != null) buf.writeUUID(eigen);
            buf.writeBoolean(open);
            buf.writeLong(serverNu);
            // Each list is prefixed by its size as a varint, and read uses that size to know how
            // many entries follow.
            buf.writeVarInt(dorpen.size());
            for (KaartDorp d : dorpen) d.write(buf);
            buf.writeVarInt(nieuws.size());
            for (KaartNieuws n : nieuws) n.write(buf);
            // extra is written last, after both lists, and read must keep this order.
            buf.writeNbt(extra);
        }

        private static Kaart read(FriendlyByteBuf buf) {
            long seed = buf.readLong();
            UUID eigen = buf.readBoolean() ? buf.readUUID() : null;
            boolean open = buf.readBoolean();
            long nu = buf.readLong();
            // The count is clamped to 4096 before allocating and looping. For example, a count of
            // 100000 still allocates room for only 4096 dorpen.
            int n = Math.min(4096, buf.readVarInt());
            List<KaartDorp> d = new ArrayList<>(n);
            for (int i = 0; i < n; i++) d.add(KaartDorp.read(buf));
            // The same clamp applies to news, at 256 entries.
            int m = Math.min(256, buf.readVarInt());
            List<KaartNieuws> l = new ArrayList<>(m);
            for (int i = 0; i < m; i++) l.add(KaartNieuws.read(buf));
            net.minecraft.nbt.CompoundTag extra = buf.readNbt();
            // A null NBT tag becomes an empty CompoundTag, so receivers never get a null extra.
            return new Kaart(seed, eigen, open, nu, d, l, extra == null ? new net.minecraft.nbt.CompoundTag() : extra);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(Kaart k, IPayloadContext context) {
            // The volatile field is read once into a local, so the queued lambda uses the consumer
            // seen at arrival. If no client consumer is set, the packet is ignored and nothing is
            // queued.
            Consumer<Kaart> klant = KLANT;
            if (klant != null) context.enqueueWork(() -> klant.accept(k));
        }
    }

    /**
     * Handeling op een bestelling.
     *
     * <p>{@code slot} is de index van de bestelling in de lijst.</p>
     */
    public record BestelActie(int soort, int slot) implements CustomPacketPayload {
        /** Afleveren. */
        public static final int LEVER = 0;
        /** Weigeren. */
        public static final int WEIGER = 1;
        /** De lijst opnieuw sturen. */
        public static final int VERVERS = 2;
        /** De lijst openen. */
        public static final int OPEN = 3;

        public static final Type<BestelActie> TYPE = new Type<>(Guhs.id("erfenis_bestel_actie"));
        /**
         * soort and slot are both written as varints, in that order.
         */
        public static final StreamCodec<FriendlyByteBuf, BestelActie> STREAM_CODEC = StreamCodec.ofMember(
                (v, b) -> { b.writeVarInt(v.soort); b.writeVarInt(v.slot); },
                b -> new BestelActie(b.readVarInt(), b.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(BestelActie a, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer p)) return;
                // slot matters only for LEVER and WEIGER. OPEN and the default branch ignore it.
                switch (a.soort) {
                    case LEVER -> Bestellingen.lever(p, a.slot);
                    case WEIGER -> Bestellingen.weiger(p, a.slot);
                    case OPEN -> Bestellingen.stuur(p, true);
                    // Besides VERVERS, any unknown soort also lands here and resends the list
                    // without opening the screen.
                    default -> Bestellingen.stuur(p, false);   // VERVERS
                }
            });
        }
    }

    /** De lijst met bestellingen, en of het scherm open moet. */
    public record BestelLijst(net.minecraft.nbt.CompoundTag data, boolean open) implements CustomPacketPayload {
        public static final Type<BestelLijst> TYPE = new Type<>(Guhs.id("erfenis_bestel_lijst"));
        public static final StreamCodec<FriendlyByteBuf, BestelLijst> STREAM_CODEC = StreamCodec.ofMember(
                (v, b) -> { b.writeNbt(v.data); b.writeBoolean(v.open); },
                b -> { net.minecraft.nbt.CompoundTag t = b.readNbt();
                        // The tag is read before the boolean, matching the write order. A null tag
                        // is replaced by an empty one.
                        return new BestelLijst(t == null ? new net.minecraft.nbt.CompoundTag() : t, b.readBoolean()); });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        static void handle(BestelLijst l, IPayloadContext context) {
            // Same pattern as Kaart.handle. The packet is dropped when no consumer is registered.
            Consumer<BestelLijst> klant = BESTEL_KLANT;
            if (klant != null) context.enqueueWork(() -> klant.accept(l));
        }
    }

    /**
     * De klant-kant schrijft zich hier in. Het pakket blijft vrij van klantcode.
     * Zowel {@link Kaart} als {@link BestelLijst} landen op de klant.
     */
    public static volatile Consumer<Kaart> KLANT;
    /**
     * Both consumer fields are volatile, so a value assigned on one thread is visible to the
     * network thread that reads it in handle.
     */
    public static volatile Consumer<BestelLijst> BESTEL_KLANT;
}

/*
 * Keeps the client's view of a player's powers in sync and carries power-use input back to the
 * server. On the server, stuur builds one row per currently available power with its remaining
 * cooldown and packs the rows plus the water time into an NBT compound sent as a Stand payload. On
 * the client, Stand.handle decodes that compound into the shared CLIENT fields. In the other
 * direction, a Gebruik payload carries a power id to the server, which tries to use it. LAATST
 * holds the last sent summary per player, so unchanged states are skipped unless a send is forced.
 */
package nl.qualero.guhs.feature.einde2.zij;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.network.ModNetworking;

/** Syncen + gebruiken: een lijst met krachten + afkoeling-resten, en lichte gebruik-invoer. */
public final class KrachtPayloads {

    private KrachtPayloads() {}

    /** Eén kracht-regel zoals de client 'm nodig heeft. */
    public record Regel(String id, int element, String icoon, int afkoel, int rest) {}

    /** De client-kant van de stand: ontvangen krachten + het water-venster. */
    public static final class ClientStand {
        /**
         * Each field is replaced as a whole by the packet handler, and volatile makes the new
         * value visible to other threads that read it.
         */
        public volatile List<Regel> krachten = List.of();
        public volatile long waterTot;
        public volatile long ontvangen;
    }

    public static final ClientStand CLIENT = new ClientStand();

    /**
     * Per-player summary key of the last sent state; an entry is removed only through vergeet.
     */
    private static final Map<UUID, String> LAATST = new ConcurrentHashMap<>();

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Stand.TYPE, Stand.STREAM_CODEC,
                (payload, context) -> Stand.handle(payload, context));
        registrar.playToServer(Gebruik.TYPE, Gebruik.STREAM_CODEC,
                (payload, context) -> Gebruik.handle(payload, context));
    }

    /** Stuur de stand alleen als die veranderd is, of altijd als [altijd] gezet is. */
    static void stuur(ServerPlayer p, boolean altijd) {
        List<Regel> regels = new ArrayList<>();
        StringBuilder sleutel = new StringBuilder();
        for (Krachten.Kracht k : Krachten.beschikbaar(p)) {
            int rest = Krachten.afkoeling(p, k.id());
            // The element is sent as its enum ordinal, so both sides must share the same constant
            // order.
            regels.add(new Regel(k.id(), k.element().ordinal(), k.icoon(), k.afkoelTicks(), rest));
            // The key records only whether a power is cooling down, not how many ticks remain, so
            // a countdown alone causes no resend; for example "vuur*,wind,w".
            sleutel.append(k.id()).append(rest > 0 ? "*" : "").append(',');
        }
        long water = ZijKrachten.waterTot(p);
        sleutel.append(water > 0 ? "w" : "");
        // The key is compared against the last key sent to this player, and a forced send skips
        // the comparison.
        if (!altijd && sleutel.toString().equals(LAATST.get(p.getUUID()))) return; // niets veranderd
        LAATST.put(p.getUUID(), sleutel.toString());

        CompoundTag tag = new CompoundTag();
        ListTag lijst = new ListTag();
        for (Regel r : regels) {
            CompoundTag t = new CompoundTag();
            t.putString("Id", r.id()); t.putInt("Element", r.element()); t.putString("Icoon", r.icoon());
            t.putInt("Afkoel", r.afkoel()); t.putInt("Rest", r.rest());
            lijst.add(t);
        }
        tag.put("Krachten", lijst);
        // Water is converted to remaining ticks against server time; for example, a value of 1200
        // at game time 1000 becomes 200, and 0 means there is no window.
        tag.putInt("Water", water > 0 ? (int) Math.max(0, water - p.level().getGameTime()) : 0);
        ModNetworking.sendTo(p, new Stand(tag));
    }

    /** Geforceerd sturen na een gebruik. */
    static void gebruikt(ServerPlayer p) { stuur(p, true); }

    static void vergeet(UUID id) { LAATST.remove(id); }

    // ---- Server -> Client: de stand ----
    public record Stand(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stand> TYPE = new CustomPacketPayload.Type<>(Guhs.id("einde2_zij_krachten"));
        public static final StreamCodec<ByteBuf, Stand> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Stand::data, Stand::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(Stand s, IPayloadContext context) {
            List<Regel> regels = new ArrayList<>();
            // Missing keys fall back to defaults, so a malformed compound yields empty ids and a
            // barrier icon rather than an exception.
            ListTag lijst = s.data().getListOrEmpty("Krachten");
            for (int i = 0; i < lijst.size(); i++) {
                CompoundTag t = lijst.getCompoundOrEmpty(i);
                regels.add(new Regel(t.getStringOr("Id", ""), t.getIntOr("Element", 0),
                        t.getStringOr("Icoon", "minecraft:barrier"), t.getIntOr("Afkoel", 0),
                        t.getIntOr("Rest", 0)));
            }
            long nu = context.player().level().getGameTime();
            int water = s.data().getIntOr("Water", 0);
            CLIENT.krachten = List.copyOf(regels);
            // The relative water ticks are rebased onto the client's own game time, so a server
            // time of 1000 and a client time of 1005 with 200 ticks give a client value of 1205.
            CLIENT.waterTot = water > 0 ? nu + water : 0;
            CLIENT.ontvangen = nu;
        }
    }

    // ---- Client -> Server: gebruik-invoer ----
    public record Gebruik(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Gebruik> TYPE = new CustomPacketPayload.Type<>(Guhs.id("einde2_zij_kracht_gebruik"));
        public static final StreamCodec<ByteBuf, Gebruik> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Gebruik::id, Gebruik::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(Gebruik g, IPayloadContext context) {
            // Input is ignored from non-server players, dead players and spectators.
            if (!(context.player() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) return;
            if (Cutscenes.bezig(p)) return; // niet tijdens een cutscene
            // A successful use already sends the state through Krachten.gebruik, so only a refused
            // use forces a resend here, which corrects the client's state.
            if (!Krachten.gebruik(p, g.id())) KrachtPayloads.stuur(p, true); // niet gebruikt: de juiste stand terugsturen
        }
    }
}

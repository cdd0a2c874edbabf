/*
 * Mirrors each player's step on every story line to that player's client. sync builds a tag of
 * line id to step from all registered lines and sends it as a Stand, and the client handler
 * replaces Client's map with its contents. The client map is static, so it holds the last received
 * state, and any line missing from it reads as step 0.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Houdt de client bij waar de speler in elke {@link Verhaallijn} staat, zodat de client (wat hij
 * toont of verbergt) het verhaal kan volgen. {@link #sync} stuurt de stand; {@link Client} houdt
 * hem aan de kant van de client.
 */
public final class VerhaalSync {

    private VerhaalSync() {
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Stand.TYPE, Stand.STREAM_CODEC,
                (Stand s, IPayloadContext c) -> Client.zet(s.data()));
    }

    /** Stuurt de speler de stap van elke geregistreerde lijn. */
    public static void sync(ServerPlayer p) {
        CompoundTag data = new CompoundTag();
        // Every message carries all lines, not just the one that changed, so the client never has
        // to merge.
        for (Verhaallijn l : Verhaallijnen.alle()) data.putInt(l.id(), l.stap(p));
        PacketDistributor.sendToPlayer(p, new Stand(data));
    }

    /** De stand van de lijnen: id naar stap. */
    public record Stand(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Stand> TYPE = new Type<>(Guhs.id("verhaal_stand"));
        public static final StreamCodec<FriendlyByteBuf, Stand> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Stand::data, Stand::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De kant van de client: de laatst ontvangen stand. */
    public static final class Client {
        private static final Map<String, Integer> STAPPEN = new ConcurrentHashMap<>();

        private Client() {
        }

        static void zet(CompoundTag data) {
            // Clearing first makes the map match the last message exactly: a line absent from it
            // drops back to 0 instead of keeping an old step.
            STAPPEN.clear();
            // A value under an id that is not an int reads as 0.
            for (String id : data.keySet()) STAPPEN.put(id, data.getIntOr(id, 0));
        }

        /** De stap van de speler op deze lijn (0 als de client er niets van weet). */
        public static int stap(String lijn) {
            // 0 is both "not started" and "unknown to the client"; the two cannot be told apart
            // here.
            return STAPPEN.getOrDefault(lijn, 0);
        }
    }
}

package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De zichtbare look van een speler: geen, vermomd of gloed. De server bepaalt
 * de toestand en stuurt die naar de clients in de buurt; wie een speler gaat
 * volgen (StartTracking) krijgt zijn look ook mee.
 */
public final class Look {

    /** Wat een ander aan je ziet (server-waarheid, sync'd). */
    public static final byte GEEN = 0;
    public static final byte VERMOMD = 1;
    public static final byte GLOED = 2;

    /** Client-spiegel: speler-id → wat er aan hem te zien is. */
    public static final Map<Integer, Byte> CLIENT = new ConcurrentHashMap<>();

    /**
     * speler is the network entity id, not the UUID.
     */
    public record Bericht(int speler, byte look) implements CustomPacketPayload {

        public static final Type<Bericht> TYPE =
                new Type<>(Guhs.id("einde2_h4_vuur_look"));

        public static final StreamCodec<FriendlyByteBuf, Bericht> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Bericht::speler,
                ByteBufCodecs.BYTE,
                Bericht::look,
                Bericht::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(Bericht b, IPayloadContext context) {
            // GEEN removes the entry, so the client map only holds players who have a visible
            // look.
            if (b.look() == GEEN) {
                CLIENT.remove(b.speler());
            } else {
                CLIENT.put(b.speler(), b.look());
            }
        }
    }

    private Look() {}

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Bericht.TYPE, Bericht.STREAM_CODEC, Bericht::handle);
    }

    /** Wat {@code p} voor anderen aan zich draagt; gloed gaat voor vermomming. */
    public static byte van(ServerPlayer p) {
        // A player who both glows and is disguised is shown as GLOED.
        return Duel.gloed(p) ? GLOED : (E2H4Vuur.vermomd(p) ? VERMOMD : GEEN);
    }

    /** Stuur {@code p}' look naar hemzelf en iedereen binnen volgbereik. */
    public static void sync(ServerPlayer p) {
        Bericht b = new Bericht(p.getId(), van(p));
        // The tracking range is in chunks, so ×16 gives blocks, plus one chunk of margin. Example:
        // range 10 gives 176 blocks, compared squared as 30976.
        int bereik = p.getType().clientTrackingRange() * 16 + 16;
        for (ServerPlayer q : p.level().players()) {
            // The player always gets his own look, wherever he stands.
            if (q == p || q.distanceToSqr(p) <= (double) bereik * bereik) {
                ModNetworking.sendTo(q, b);
            }
        }
    }

    /** Wie je nu gaat volgen krijgt je look mee, als je er een hebt. */
    static void opVolgen(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer kijker
                && event.getTarget() instanceof ServerPlayer doel) {
            byte look = van(doel);
            // Nothing is sent for GEEN, because the client treats an absent entry as GEEN.
            if (look != GEEN) {
                ModNetworking.sendTo(kijker, new Bericht(doel.getId(), look));
            }
        }
    }

    static void opLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Unlike opVolgen, sync also sends GEEN, which clears an entry the client may still
            // hold for this id.
            sync(p);
        }
    }

    static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            sync(p);
        }
    }
}

/*
 * Keeps each player's HUD up to date with their Snoes story, sending only when it changes. On the
 * server, stand packs the phase ordinal, one bit per owned piece and the dream flag into a Stand
 * payload. sync compares that payload with the last one sent to the player and sends it when it
 * differs or when forced. On the client, the payload handler stores it in Client.stand for the HUD
 * to read.
 */
package nl.qualero.guhs.feature.snoesverhaal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.network.ModNetworking;

/** Stuurt de stand van het Snoes-verhaal naar de hud van de speler. */
public final class SnoesHud {
    /**
     * The last Stand sent to each player UUID; record equality turns the change check into a value
     * comparison.
     */
    private static final Map<UUID, Stand> LAATST = new ConcurrentHashMap<>();

    private SnoesHud() {}

    /** Fase, gevonden stukjes als bits, en of de speler droomt. */
    public record Stand(int fase, int stukjes, boolean droomt) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stand> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("snoes_hud"));
        /**
         * Fields are written and read in constructor order: phase and pieces as VarInts, then the
         * dream flag.
         */
        public static final StreamCodec<FriendlyByteBuf, Stand> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Stand::fase,
                ByteBufCodecs.VAR_INT, Stand::stukjes,
                ByteBufCodecs.BOOL, Stand::droomt,
                Stand::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Stand s, IPayloadContext context) {
            Client.stand = s;
        }
    }

    /** Wat de hud op dit scherm toont. */
    public static final class Client {
        /**
         * Volatile so a write from the payload handler is visible to whichever thread reads it for
         * the HUD; it starts as an empty state.
         */
        public static volatile Stand stand = new Stand(0, 0, false);
        private Client() {}
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Stand.TYPE, Stand.STREAM_CODEC,
                (payload, context) -> Stand.handle(payload, context));
    }

    static Stand stand(ServerPlayer p) {
        int bits = 0;
        for (DroomVoortgang.Stukje s : DroomVoortgang.Stukje.values()) {
            // Bit i is set for the piece with ordinal i, e.g. owning the first and third pieces
            // gives 0b101 = 5.
            if (DroomVoortgang.heeft(p, s)) bits |= 1 << s.ordinal();
        }
        return new Stand(SnoesVerhaal.fase(p).ordinal(), bits, DroomReis.inDroom(p));
    }

    /** Stuurt de stand door als hij veranderd is, of altijd bij force. */
    static void sync(ServerPlayer p, boolean force) {
        Stand s = stand(p);
        // With no entry yet, get returns null and equals is false, so a player's first sync always
        // sends.
        if (force || !s.equals(LAATST.get(p.getUUID()))) {
            LAATST.put(p.getUUID(), s);
            ModNetworking.sendTo(p, s);
        }
    }

    /** Stuurt elke speler zijn stand, alleen als die veranderd is. */
    static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p, false);
    }

    /**
     * Removing the entry makes the first sync after the next login send the state again.
     */
    static void uitgelogd(ServerPlayer p) {
        LAATST.remove(p.getUUID());
    }
}

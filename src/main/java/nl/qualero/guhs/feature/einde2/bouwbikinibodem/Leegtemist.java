package nl.qualero.guhs.feature.einde2.bouwbikinibodem;

import io.netty.buffer.ByteBuf;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De leegtemist. De server houdt per speler bij of die in de koepel van de
 * bikinibodem staat, meldt het binnenstappen met een overlay-bericht en
 * stuurt de stand naar de client.
 */
public final class Leegtemist {
    /** Om de hoeveel ticks de server de positie controleert (halve seconde). */
    public static final int INTERVAL = 10;

    /** Wie op dit moment (server) in de mist is. */
    private static final Set<UUID> IN = ConcurrentHashMap.newKeySet();

    /** De mist-stand van de lokale speler (client). */
    private static volatile boolean hier;

    /**
     * "In de mist." — De server stuurt {@code true} bij binnenkomen, {@code false}
     * bij buitengaan.
     */
    public record Mist(boolean in) implements CustomPacketPayload {
        public static final Type<Mist> TYPE = new Type<>(Guhs.id("einde2_bouw_bikinibodem_mist"));
        public static final StreamCodec<ByteBuf, Mist> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Mist::in, Mist::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs on the client and only stores the last state received. The field is volatile so the
         * value is seen by whatever thread later reads it in inMist.
         */
        public static void handle(Mist payload, IPayloadContext context) {
            hier = payload.in();
        }
    }

    /** Client reset bij wereld-/serverwissel — een stand van vroeger hoort er niet bij. */
    public static void wisClient() {
        hier = false;
    }

    /**
     * Staat deze speler op dit moment in de mist? Server: volgens de positie-
     * bijhouder. Client: de laatst ontvangen stand.
     */
    public static boolean inMist(Player p) {
        // On the client the argument is ignored and the local flag is returned for any player, so
        // this answer only holds for the local player.
        return p.level().isClientSide() ? hier : IN.contains(p.getUUID());
    }

    /** Server: de positie-bijhouder. */
    static void register() {
        NeoForge.EVENT_BUS.addListener(Leegtemist::onPlayerTick);
        // Forgetting the UUID on logout means a player who rejoins inside the dome counts as a
        // change again. They then get the overlay and a fresh true packet.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> IN.remove(event.getEntity().getUUID()));
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads the checks of different players over different ticks. With
        // INTERVAL 10, a player with id 3 is checked at tickCount 7, 17, 27 and so on.
        if (event.getEntity() instanceof ServerPlayer sp
                && (sp.tickCount + sp.getId()) % INTERVAL == 0) {
            zet(sp, inKoepel(sp.level(), sp.blockPosition()));
        }
    }

    /** Zet de mist-stand en meldt ze bij verandering (overlay + waarschuwing). */
    public static void zet(ServerPlayer player, boolean in) {
        // Only transitions are sent, so the client depends on every change of IN going through
        // here. Changing the set elsewhere leaves the client's flag stale.
        if (in == IN.contains(player.getUUID())) {
            return;
        }
        if (in) {
            IN.add(player.getUUID());
            // Eenmalig, bij het binnenstappen.
            player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_bouw_bikinibodem.mist"));
        } else {
            IN.remove(player.getUUID());
        }
        ModNetworking.sendTo(player, new Mist(in));
    }

    // ===== Geometrie (lokale coördinaten, ten opzichte van de oorsprong van de bikinibodem) =====

    /** Lokale positie binnen de bikinibodem; {@code null} buiten de Guheinde of zonder oorsprong. */
    @Nullable
    private static BlockPos lokaal(ServerLevel level, BlockPos pos) {
        // Only the Guheinde has a bikinibodem origin. In every other dimension the position counts
        // as outside.
        BlockPos o = level.dimension() == GuheindeFeature.GUHEINDE
                ? Plekken.oorsprong(level, "bikinibodem")
                : null;
        return o == null ? null : pos.subtract(o);
    }

    /**
     * Zit deze (wereldse) positie *in de koepel*? Halve ellipsoïde boven
     * de voet, met een marge van één blok eronder.
     */
    public static boolean inKoepel(ServerLevel level, BlockPos pos) {
        BlockPos l = lokaal(level, pos);
        return l != null && inKoepel(l);
    }

    /** Zelfde, op lokale coördinaten. */
    public static boolean inKoepel(BlockPos lokaal) {
        Plekken.Plek zone = Plekken.plek("bikinibodem", "koepel");
        if (zone == null || zone.tot() == null) {
            return false;
        }
        BlockPos a = zone.pos();
        BlockPos b = zone.tot();
        // The base may be one block lower than a. The top is b, inclusive.
        if (lokaal.getY() < a.getY() - 1 || lokaal.getY() > b.getY()) {
            return false;
        }
        // Worked example: a zone from x 0 to 9 gives rx 5 and centre 5.0, so block 9 (centre 9.5)
        // gives dx 0.9. ry is the full height because only the upper half of the ellipsoid is
        // used.
        double rx = (b.getX() - a.getX() + 1) / 2.0;
        double rz = (b.getZ() - a.getZ() + 1) / 2.0;
        double ry = b.getY() - a.getY() + 1;
        double dx = (lokaal.getX() + 0.5 - (a.getX() + rx)) / rx;
        double dz = (lokaal.getZ() + 0.5 - (a.getZ() + rz)) / rz;
        // De laag onder de voet telt als de voet zelf.
        double dy = Math.max(0, lokaal.getY() - a.getY()) / ry;
        // A missing zone or a zone without tot always returns false before this test is reached.
        return dx * dx + dy * dy + dz * dz <= 1.0;
    }

    /** Zit deze (wereldse) positie in een kwallenveld? */
    public static boolean inKwallenveld(ServerLevel level, BlockPos pos) {
        BlockPos l = lokaal(level, pos);
        return l != null && inKwallenveld(l);
    }

    /** Zelfde, op lokale coördinaten. */
    public static boolean inKwallenveld(BlockPos lokaal) {
        // Only entries whose key starts with kwallenveld_ and which have a tot count. Each is an
        // inclusive box with one extra layer below pos, and the first match wins.
        for (var e : Plekken.van("bikinibodem").entrySet()) {
            Plekken.Plek p = e.getValue();
            if (e.getKey().startsWith("kwallenveld_") && p.tot() != null
                    && lokaal.getX() >= p.pos().getX() && lokaal.getX() <= p.tot().getX()
                    && lokaal.getY() >= p.pos().getY() - 1 && lokaal.getY() <= p.tot().getY()
                    && lokaal.getZ() >= p.pos().getZ() && lokaal.getZ() <= p.tot().getZ()) {
                return true;
            }
        }
        return false;
    }

    private Leegtemist() {
    }
}

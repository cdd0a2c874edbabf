/*
 * Keeps a per-player set of fake blocks that are sent to that player's client while the server
 * world stays unchanged. Registered sources fill a wanted map for a player. ververs compares that
 * map with what GETOOND says was last shown, sends block updates for new or changed fakes and the
 * real block where a fake ends, and stores the new map. A tick hook refreshes every player every
 * ELKE ticks and flagged players on the next tick. Logout, a change of dimension and server stop
 * all clear the stored state.
 */
package nl.qualero.guhs.feature.bestaand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.world.TikWacht;

/**
 * De schijnlaag: blokken die één speler anders ziet dan de wereld ze heeft. Features
 * {@linkplain #registreer registreren} een bron die per speler de gewenste schijnblokken vult;
 * {@link #ververs} stuurt het verschil naar de speler, {@link #straks} doet dat bij de volgende tik.
 * De wereld zelf verandert nooit. Daarnaast deeltjes en geluiden voor één speler alleen.
 */
public final class Schijn {

    /** Hoe ver een schijnblok nog getoond wordt (blokken). */
    static final double BEREIK = 64.0;

    /** Elke zoveel tikken worden alle spelers opnieuw bekeken, want wat dichtbij is verschuift. */
    static final int ELKE = 20;

    /**
     * CopyOnWriteArrayList lets a source be added while a refresh is iterating over the list
     * without a ConcurrentModificationException.
     */
    private static final List<BiConsumer<ServerPlayer, Map<BlockPos, BlockState>>> BRONNEN =
            new CopyOnWriteArrayList<>();

    /** Speler → wat hij nu als schijn ziet. */
    private static final Map<UUID, Map<BlockPos, BlockState>> GETOOND = new ConcurrentHashMap<>();

    /** Spelers die bij de volgende tik ververst worden. */
    private static final Set<UUID> STRAKS = ConcurrentHashMap.newKeySet();

    /**
     * Guards register so that the listeners are added only once per JVM; it is not reset when the
     * server stops.
     */
    private static boolean luistert;

    private Schijn() {}

    /** Koppelt de laag aan de server: de tik, uitloggen, van wereld wisselen en de stop. */
    static void register() {
        if (luistert) return;
        luistert = true;
        TikWacht.post("Schijn:58", e -> tik(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> vergeet(e.getEntity().getUUID()));
        // Another level has other blocks: what was shown there is gone on the client.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            // The old map is dropped without sending real blocks back, and a refresh is flagged so
            // the new level's fakes appear on the next tick.
            vergeet(e.getEntity().getUUID());
            STRAKS.add(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Clearing on stop keeps players' entries from one server session out of the next one
            // started in the same JVM, as happens in single player.
            GETOOND.clear();
            STRAKS.clear();
        });
    }

    /** Voegt een bron toe die voor een speler de gewenste schijnblokken in de map zet. */
    public static void registreer(BiConsumer<ServerPlayer, Map<BlockPos, BlockState>> bron) {
        BRONNEN.add(bron);
    }

    /** Ververst deze speler bij de volgende tik. */
    public static void straks(ServerPlayer p) {
        STRAKS.add(p.getUUID());
    }

    /**
     * Vraagt alle bronnen om de gewenste schijn van deze speler en stuurt alleen het verschil:
     * nieuwe of veranderde schijnblokken, en het echte blok waar schijn verdwijnt.
     */
    public static void ververs(ServerPlayer p) {
        // Removed first, so a source that calls straks during this refresh still gets another
        // refresh on the next tick.
        STRAKS.remove(p.getUUID());
        Map<BlockPos, BlockState> gewenst = new HashMap<>();
        for (BiConsumer<ServerPlayer, Map<BlockPos, BlockState>> bron : BRONNEN) {
            // All sources write into one map, so a later source overwrites an earlier one at the
            // same position.
            TikWacht.veilig("Schijn:bron", () -> bron.accept(p, gewenst));
        }
        Map<BlockPos, BlockState> oud = GETOOND.getOrDefault(p.getUUID(), Map.of());
        // Positions that are no longer wanted get the real world block sent back, which clears the
        // fake on the client.
        for (BlockPos pos : oud.keySet()) {
            if (!gewenst.containsKey(pos)) {
                stuur(p, pos, p.level().getBlockState(pos));
            }
        }
        gewenst.forEach((pos, state) -> {
            // Only new or changed states are sent: with an old map of {A: stone} and a wanted map
            // of {A: stone, B: glass}, only B is sent.
            if (!state.equals(oud.get(pos))) stuur(p, pos, state);
        });
        // An empty result removes the entry instead of storing an empty map.
        if (gewenst.isEmpty()) GETOOND.remove(p.getUUID());
        else GETOOND.put(p.getUUID(), gewenst);
    }

    /** Toont meteen één schijnblok aan deze speler; de volgende verversing beslist of het blijft. */
    public static void toon(ServerPlayer p, BlockPos pos, BlockState state) {
        // The position is stored immutable so a mutable position passed in cannot change the key
        // afterwards.
        GETOOND.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).put(pos.immutable(), state);
        stuur(p, pos, state);
    }

    /** Is deze plek dichtbij genoeg om schijn te tonen? */
    public static boolean dichtbij(ServerPlayer p, BlockPos pos) {
        // Comparing squared distances avoids a square root: 64 blocks becomes 4096.
        return Vec3.atCenterOf(pos).distanceToSqr(p.position()) <= BEREIK * BEREIK;
    }

    /** Deeltjes die alleen deze speler ziet. */
    public static void deeltjes(ServerPlayer p, ParticleOptions soort, Vec3 v, int n, double spreid,
            double snel) {
        // Targets only this player, and the same spread is used on all three axes.
        p.level().sendParticles(p, soort, true, false, v.x, v.y, v.z, n, spreid, spreid, spreid, snel);
    }

    /** Een geluid dat alleen deze speler hoort, op de gegeven plek. */
    public static void geluid(ServerPlayer p, SoundEvent s, BlockPos pos, float volume, float toon) {
        // Sent straight to this player's connection, centred in the block and in the ambient
        // category, with a random seed from the player.
        p.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s),
                SoundSource.AMBIENT, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, volume, toon,
                p.getRandom().nextLong()));
    }

    private static void tik(MinecraftServer server) {
        // With ELKE at 20 and the usual 20 ticks per second, every player is refreshed about once
        // a second even when nothing was flagged.
        boolean alle = server.getTickCount() % ELKE == 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (alle || STRAKS.contains(p.getUUID())) ververs(p);
        }
    }

    private static void vergeet(UUID id) {
        GETOOND.remove(id);
        STRAKS.remove(id);
    }

    private static void stuur(ServerPlayer p, BlockPos pos, BlockState state) {
        // Nothing is sent while the player has no connection, yet ververs still records the map as
        // shown.
        if (p.connection != null) p.connection.send(new ClientboundBlockUpdatePacket(pos, state));
    }
}

/*
 * Hooks the Piep Paradise into the quest log and world events: reported "pp" activities, entering
 * the paradise and its spots, resting on a picnic blanket, and keeping enemies out. `registreer`
 * must run once so that reports and POI handling are routed here. After that, `tick` runs every
 * server tick. For each player it first ends any expired rest and then, inside the Vadsrijk, calls
 * `stap`, which sets the found flag and marks spots. Rest state lives only in the shared `RUST`
 * map, keyed by player UUID. `rust` fills it, and `rustAf`, `stopRust`, `vergeet` and `wis` empty
 * it.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * De haken van het Piep Paradijs: gemelde activiteiten, het betreden van het paradijs en zijn
 * plekjes, uitrusten op een kleedje, en geen vijanden in het paradijs.
 */
public final class PpHaken {
    private PpHaken() {}

    /** Questlog-lijst met de gemelde "pp"-activiteiten. */
    static final String GEDAAN = "pp_gedaan";
    /** Hoe lang uitrusten duurt, in ticks. */
    static final long RUST_TICKS = 6_000;

    /** Wie uitrust: speler → (waar, tot welke speltijd). */
    private static final Map<UUID, Rust> RUST = new ConcurrentHashMap<>();

    /**
     * `tot` is the absolute game time at which the rest ends, not a duration.
     */
    private record Rust(String waar, long tot) {}

    /** Zet de meld-haak en neemt de paradijs-plekken over van de gewone gebied-telling. */
    public static void registreer() {
        // Only reports of kind "pp" are kept, and each one sets a true entry under its value in
        // the `GEDAAN` list; reporting the same value twice leaves a single entry.
        NpcApi.MELD.add((p, soort, waarde) -> {
            if ("pp".equals(soort)) Questlog.map(p, GEDAAN).putBoolean(waarde, true);
        });
        // Passes the key check of `PpLevenPlekken.POI` as a predicate, so every id in that map
        // counts as one of this class's own points of interest.
        NpcHaken.EIGEN_POI.add(PpLevenPlekken.POI::containsKey);
    }

    /** Of de speler een van deze activiteiten ooit gemeld heeft. */
    public static boolean meldGedaan(ServerPlayer p, String... events) {
        var t = Questlog.map(p, GEDAAN);
        // Returns on the first reported event; with no events given, the loop is skipped and the
        // answer is false.
        for (String e : events) if (t.getBooleanOr(e, false)) return true;
        return false;
    }

    /** Elke tik: de spelers in het Vadsrijk lopen, en afgelopen rust stopt. */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Expiry runs for every online player, even outside the Vadsrijk, so a rest still ends
            // after the player leaves. The player's own level supplies the time.
            rustAf(p, p.level().getGameTime());
            if (Vadsrijk.in(p)) stap(p, p.level());
        }
    }

    /** Een stap: wie in het paradijs is heeft het gevonden, en de plekjes waar je bij staat tellen. */
    public static void stap(ServerPlayer p, ServerLevel sl) {
        // Outside the paradise nothing is marked, including the found flag.
        if (!PpGebied.in(p)) return;
        binnen(p, sl);
        PpLevenPlekken.WIJKEN.forEach((id, b) -> {
            // Runs every tick while the player is near, but setting a true flag again changes
            // nothing, so each neighbourhood counts once.
            if (NpcHaken.bij(p, b, PpLevenPlekken.POI_STRAAL, PpLevenPlekken.POI_HOOGTE))
                Questlog.map(p, "pp_plekjes").putBoolean(id, true);
        });
        PpLevenPlekken.GEHEIMEN.forEach((id, b) -> {
            if (NpcHaken.bij(p, b, PpLevenPlekken.VIND_STRAAL, PpLevenPlekken.VIND_HOOGTE))
                Questlog.map(p, "pp_geheimen").putBoolean(id, true);
        });
        // De paradijs-plekken tellen hier hun "poi:"-gebieddoelen zelf.
        PpLevenPlekken.POI.forEach((id, b) -> {
            if (NpcHaken.bij(p, b, PpLevenPlekken.POI_STRAAL, PpLevenPlekken.POI_HOOGTE))
                Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> d.doel().equals("poi:" + id), 1);
        });
    }

    /** In het paradijs: de vlag "gevonden" gaat aan. */
    public static void binnen(ServerPlayer p, ServerLevel sl) {
        // Reading the flag first avoids writing the same value into the quest log on every tick
        // spent in the paradise.
        if (!PpGebied.gevonden(p)) Questlog.zetVlag(p, PpGebied.GEVONDEN, true);
    }

    /** Of dit blok (zijn registernaam, zonder namespace) een picknickkleed is. */
    public static boolean isKleed(String blok) {
        // Matches any path with this suffix, so "picknickkleed" and, for example,
        // "roze_picknickkleed" both count.
        return blok.endsWith("picknickkleed");
    }

    /** Klik op een picknickkleed in het paradijs: uitrusten. */
    public static void opKlik(PlayerInteractEvent.RightClickBlock e) {
        // Client-side events carry a non-server player, and those return here. Clicks outside the
        // paradise return too.
        if (!(e.getEntity() instanceof ServerPlayer p) || !PpGebied.in(p)) return;
        var blok = e.getLevel().getBlockState(e.getPos()).getBlock();
        // The registry key's path drops the namespace, which is the form `isKleed` expects.
        if (isKleed(BuiltInRegistries.BLOCK.getKey(blok).getPath())) rust(p, "kleed");
    }

    /** Geen vijanden in het paradijs. */
    public static void opSpawn(EntityJoinLevelEvent e) {
        Entity en = e.getEntity();
        // All four conditions must hold: an enemy, in the Vadsrijk, below the paradise ceiling,
        // and inside its basin in x and z. Cancelling the join event keeps the entity out of the
        // level.
        if (vijandig(en) && Vadsrijk.in(e.getLevel()) && en.getY() < PpGebied.PLAFOND
                && PpGebied.kom(en.getX(), en.getZ())) e.setCanceled(true);
    }

    /** Of dit wezen een vijand is. */
    public static boolean vijandig(@Nullable Entity e) {
        return e instanceof Enemy;
    }

    /** Waar de speler wakker wordt na flauwvallen: buiten het paradijs geldt de gewone regel (null). */
    @Nullable
    public static Vec3 wakker(ServerPlayer p) {
        // Null means the caller keeps its usual wake-up rule. Inside the paradise the player is
        // sent to the safe point of the current level.
        return PpGebied.in(p) ? PpGebied.veilig(p.level()) : null;
    }

    /** Begint met uitrusten op {@code waar}. */
    public static void rust(ServerPlayer p, String waar) {
        // The end is now plus 6000 ticks, so a start at game time 1000 ends after 7000. A second
        // click replaces the entry and pushes the end forward.
        RUST.put(p.getUUID(), new Rust(waar, p.level().getGameTime() + RUST_TICKS));
    }

    /** Of de speler uitgerust is (de rust loopt nog). */
    public static boolean uitgerust(ServerPlayer p) {
        // True from `rust` until the entry is removed, which happens on expiry, on `stopRust`, on
        // `vergeet` or on `wis`.
        return RUST.containsKey(p.getUUID());
    }

    /** Stopt de rust zodra speltijd {@code nu} voorbij het einde is. */
    public static void rustAf(ServerPlayer p, long nu) {
        Rust r = RUST.get(p.getUUID());
        // The comparison is strict, so with `tot` = 7000 the rest still holds at tick 7000 and is
        // removed at 7001.
        if (r != null && nu > r.tot()) stopRust(p);
    }

    /** Stopt de rust. */
    public static void stopRust(ServerPlayer p) {
        RUST.remove(p.getUUID());
    }

    /** Vergeet wat alleen in het geheugen stond. */
    public static void vergeet(UUID id) {
        // Takes only a UUID, so it also works when no player object is at hand.
        RUST.remove(id);
    }

    /** Wist de Piep Paradijs-staat van de speler: rust, meldingen, plekjes en geheimen. */
    public static void wis(ServerPlayer p) {
        // Clears the in-memory rest as well as the stored lists, so a reset player is not still
        // resting.
        vergeet(p.getUUID());
        for (String lijst : new String[] {GEDAAN, "pp_plekjes", "pp_geheimen"}) {
            var t = Questlog.map(p, lijst);
            // The keys are copied first, so removing entries does not change the set being
            // iterated.
            for (String k : java.util.List.copyOf(t.keySet())) t.remove(k);
        }
    }
}

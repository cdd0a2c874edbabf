package nl.qualero.guhs.feature.einde2.spd1recept;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.ring.Zicht;

/**
 * Acteurs van sponsguh-deel 1.
 *
 * <p>Per speler houden we hier wegwerp-wezens bij, op naam. Ze zijn
 * alleen zichtbaar voor die speler, onkwetsbaar en stil, en gaan weg
 * zodra de speler uitlogt.
 */
final class D1rActeurs {

    /**
     * Merkteken op elk wezen dat deel 1 als acteur neerzet.
     *
     * <p>Een wezen met dit merkteken dat hier niet (meer) bijgehouden
     * wordt, komt de wereld niet in.
     */
    static final String TAG = "guhs_einde2_sp_d1_recept_acteur";

    /**
     * Per player UUID, a map from name to creature. An entry leaves only through weg, wegAlle, or
     * van dropping a dead one.
     */
    private static final Map<UUID, Map<String, Entity>> ALLE =
            new ConcurrentHashMap<>();

    private D1rActeurs() {
    }

    /** Het wezen op deze naam, of null als het er niet (meer) is. */
    @Nullable
    static Entity van(ServerPlayer p, String naam) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        Entity e = m == null ? null : m.get(naam);
        // A removed or dead creature is dropped from the map here, so callers get null and wezen
        // spawns a fresh one.
        if (e != null && (e.isRemoved() || !e.isAlive())) {
            m.remove(naam);
            return null;
        }
        return e;
    }

    /** Het wezen op deze naam; is er geen in dit level, dan wordt het hier gemaakt. */
    @Nullable
    static SponsguhWezen wezen(ServerPlayer p, String naam, Cast cast, ServerLevel level,
                               Vec3 waar, float yaw, int soort) {
        Entity al = van(p, naam);
        // A creature in another level is not reused; it is discarded below and replaced in the
        // given level.
        if (al instanceof SponsguhWezen w && al.level() == level) {
            return w;
        }
        // Discards any old creature under this name first, so a name never holds two live
        // creatures.
        weg(p, naam);
        SponsguhWezen nieuw = E2SponsguhFeature.type(cast).create(level,
                EntitySpawnReason.TRIGGERED);
        // If create gives null, nothing is tracked or spawned.
        if (nieuw == null) {
            return null;
        }
        // A negative soort leaves the type's own default.
        if (soort >= 0) {
            nieuw.zetSoort(soort);
        }
        nieuw.snapTo(waar.x, waar.y, waar.z, yaw, 0);
        nieuw.setYHeadRot(yaw);
        nieuw.setYBodyRot(yaw);
        nieuw.setInvulnerable(true);
        nieuw.zetStil(true);
        nieuw.addTag(TAG);
        Zicht.alleenVoor(nieuw, p.getUUID());
        // Must be tracked before addFreshEntity: opBinnenkomst cancels a tagged creature that no
        // map holds, so swapping these two lines blocks every spawn.
        ALLE.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>()).put(naam, nieuw);
        level.addFreshEntity(nieuw);
        return nieuw;
    }

    /** Eén wezen weg. */
    static void weg(ServerPlayer p, String naam) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        Entity e = m == null ? null : m.remove(naam);
        if (e != null && !e.isRemoved()) {
            e.discard();
        }
    }

    /** Alle wezens van deze speler weg. */
    static void wegAlle(ServerPlayer p) {
        // The map is taken out first, so these creatures are no longer recognised by
        // opBinnenkomst.
        Map<String, Entity> m = ALLE.remove(p.getUUID());
        if (m != null) {
            m.values().forEach(e -> {
                if (!e.isRemoved()) {
                    e.discard();
                }
            });
        }
    }

    /** Heeft deze speler nog wezens in deel 1? */
    static boolean heeft(ServerPlayer p) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        // Counts entries only; dead creatures still count until van or weg drops them.
        return m != null && !m.isEmpty();
    }

    static List<Entity> alle(ServerPlayer p) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        // A copy, so callers may iterate while the map changes.
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    /** Geeft alle wezens waarvan de naam met prefix begint een animatie. */
    static void speel(ServerPlayer p, String prefix, String animatie) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        if (m == null) {
            return;
        }
        m.forEach((naam, e) -> {
            // Removed creatures are skipped but stay in the map.
            if (naam.startsWith(prefix) && e instanceof SponsguhWezen w && !e.isRemoved()) {
                w.zetAnimatie(animatie);
            }
        });
    }

    /**
     * Een wezen met het merkteken dat door geen speler bijgehouden wordt,
     * komt de wereld niet in.
     */
    static void opBinnenkomst(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Client side and untagged entities pass unchanged.
        if (event.getLevel().isClientSide() || !e.entityTags().contains(TAG)) {
            return;
        }
        // Scans every player's creatures; a tagged entity in no map, such as one loaded again with
        // its chunk, is cancelled.
        for (Map<String, Entity> m : ALLE.values()) {
            if (m.containsValue(e)) {
                return;
            }
        }
        event.setCanceled(true);
    }

    /** Logt iemand uit, dan gaan zijn wezens weg. */
    static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            wegAlle(p);
        }
    }

}

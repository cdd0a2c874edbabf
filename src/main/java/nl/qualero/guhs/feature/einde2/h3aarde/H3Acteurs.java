package nl.qualero.guhs.feature.einde2.h3aarde;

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

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De acteurs van H3, per speler bijgehouden onder een naam. Elke acteur is
 * alleen zichtbaar voor de speler bij wie hij hoort en verdwijnt als die
 * speler uitlogt.
 */
public final class H3Acteurs {

    /** Tag op elke acteur; een acteur met deze tag die niet bekend is, komt de wereld niet in. */
    public static final String TAG = "guhs_einde2_h3_aarde_acteur";

    /**
     * Actors per player UUID, then per name. A player's whole map is dropped on logout.
     */
    private static final Map<UUID, Map<String, Entity>> ALLE = new ConcurrentHashMap<>();

    private H3Acteurs() {
    }

    /** De levende acteur, of null als die nog niet (meer) bestaat. */
    @Nullable
    public static Entity van(ServerPlayer p, String naam) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        Entity e = m == null ? null : m.get(naam);
        // Removed or dead actors are pruned on lookup, so callers get null and the next npc or zet
        // call builds a fresh one.
        if (e != null && (e.isRemoved() || !e.isAlive())) {
            m.remove(naam);
            return null;
        }
        return e;
    }

    /**
     * Een NPC-acteur alleen voor deze speler; een bestaande in hetzelfde level
     * wordt hergebruikt. {@code stil}=true zet de AI uit.
     *
     * @param waar waar de acteur komt te staan
     */
    @Nullable
    public static GuhNpcEntity npc(ServerPlayer p, String naam, GuhNpcEntity.Kind kind, ServerLevel level, Vec3 waar,
            float yaw, @Nullable String plek, boolean stil) {
        Entity al = van(p, naam);
        // An actor is only reused in the same level. One in another level is discarded by weg and
        // rebuilt here.
        if (al instanceof GuhNpcEntity npc && al.level() == level) {
            return npc;
        }
        weg(p, naam);
        GuhNpcEntity nieuw = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (nieuw == null) {
            return null;
        }
        nieuw.setKind(kind);
        nieuw.snapTo(waar.x, waar.y, waar.z, yaw, 0f);
        nieuw.setYHeadRot(yaw);
        nieuw.setYBodyRot(yaw);
        nieuw.setInvulnerable(true);
        nieuw.setNoAi(stil);
        if (plek != null) {
            nieuw.roleData.putString("guhs_plek", plek);
        }
        nieuw.addTag(TAG);
        Zicht.alleenVoor(nieuw, p.getUUID());
        // Register before addFreshEntity. opBinnenkomst cancels any tagged entity not found in
        // ALLE, so the reverse order would block this actor's own spawn.
        ALLE.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>()).put(naam, nieuw);
        level.addFreshEntity(nieuw);
        return nieuw;
    }

    /** Een zelfgebouwde acteur alleen voor deze speler tonen. */
    public static Entity zet(ServerPlayer p, String naam, Entity e) {
        // Any earlier actor under this name is discarded first, so one name maps to one entity.
        weg(p, naam);
        e.addTag(TAG);
        Zicht.alleenVoor(e, p.getUUID());
        // As in npc, the entity must be in ALLE before it joins the level, or the join is
        // cancelled.
        ALLE.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>()).put(naam, e);
        e.level().addFreshEntity(e);
        return e;
    }

    public static void weg(ServerPlayer p, String naam) {
        weg(p.getUUID(), naam);
    }

    private static void weg(UUID speler, String naam) {
        Map<String, Entity> m = ALLE.get(speler);
        Entity e = m == null ? null : m.remove(naam);
        if (e != null && !e.isRemoved()) {
            e.discard();
        }
    }

    /** Alle acteurs van de speler waarvan de naam met {@code prefix} begint weg. */
    public static void wegAlle(ServerPlayer p, String prefix) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        if (m == null) {
            return;
        }
        // Iterate over a copy of the keys, because weg removes entries from this map during the
        // loop.
        for (String naam : new java.util.ArrayList<>(m.keySet())) {
            if (naam.startsWith(prefix)) {
                weg(p.getUUID(), naam);
            }
        }
    }

    /** De namen van z'n eigen acteurs. */
    public static List<String> namen(ServerPlayer p) {
        Map<String, Entity> m = ALLE.get(p.getUUID());
        return m == null ? List.of() : List.copyOf(m.keySet());
    }

    /**
     * Een entity met onze tag die bij geen enkele speler als acteur bekend is,
     * mag de wereld niet in.
     */
    static void opBinnenkomst(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (!event.getLevel().isClientSide() && e.entityTags().contains(TAG)
                && !ALLE.values().stream().anyMatch(m -> m.containsValue(e))) {
            event.setCanceled(true);
        }
    }

    static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        // The player's map is removed before discarding, so van and namen see nothing for this
        // UUID afterwards.
        Map<String, Entity> m = ALLE.remove(event.getEntity().getUUID());
        if (m != null) {
            m.values().forEach(e -> {
                if (!e.isRemoved()) {
                    e.discard();
                }
            });
        }
    }
}

/*
 * Remembers, per player and per name, the UUID of an entity spawned only for that player. Each
 * such entity is visible to that player alone through Zicht and carries TAG. wezen and ding first
 * return a living entity already under the name; otherwise they create one and register it through
 * zet. get drops entries whose entity is missing or dead. weg, wegAlles and vergeet discard
 * entities and their entries. opJoin cancels tagged entities coming back from disk, so these
 * entities never survive a reload.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.storage.Nbt;

/**
 * Per speler de eigen entities van sp_zij, op naam. Ze worden niet bewaard: van
 * schijf geladen exemplaren worden bij het laden tegengehouden.
 */
final class SpZijEigen {
    private SpZijEigen() {}

    /**
     * The same string as SpZij.EIGEN.
     */
    private static final String TAG = "guhs_einde2_sp_zij_eigen";
    /**
     * Player UUID maps to name, which maps to entity UUID. Both levels are concurrent maps, so
     * wegAlles can remove entries while it iterates the key set.
     */
    private static final Map<UUID, Map<String, UUID>> VAN = new ConcurrentHashMap<>();

    @Nullable
    static Entity get(ServerLevel level, ServerPlayer p, String naam) {
        Map<String, UUID> m = VAN.get(p.getUUID());
        UUID id = m == null ? null : m.get(naam);
        if (id == null) {
            return null;
        }
        // Looks only in the given level. An entity held in another level counts as gone, and its
        // entry is dropped.
        Entity e = level.getEntity(id);
        if (e != null && e.isAlive()) {
            return e;
        }
        // Dropping the stale entry lets the next wezen or ding under this name spawn a fresh
        // entity.
        m.remove(naam);
        return null;
    }

    static boolean heeft(ServerLevel level, ServerPlayer p, String naam) {
        return get(level, p, naam) != null;
    }

    static void weg(ServerLevel level, ServerPlayer p, String naam) {
        Entity e = get(level, p, naam);
        if (e != null) {
            e.discard();
        }
        // Removes the entry even when get found nothing.
        Map<String, UUID> m = VAN.get(p.getUUID());
        if (m != null) {
            m.remove(naam);
        }
    }

    /** Ruimt alle entities op waarvan de naam met `voor` begint. */
    static void wegAlles(ServerLevel level, ServerPlayer p, String voor) {
        Map<String, UUID> m = VAN.get(p.getUUID());
        if (m == null) {
            return;
        }
        // The key set of a ConcurrentHashMap is weakly consistent, so removing through weg inside
        // this loop does not throw.
        for (String naam : m.keySet()) {
            if (naam.startsWith(voor)) {
                weg(level, p, naam);
            }
        }
    }

    /** Niet alleen uit het geheugen, ook de dingen zelf opruimen. */
    static void vergeet(ServerPlayer p) {
        // The whole map is removed first. Entities are then discarded only when they can be found
        // in the player's current level.
        Map<String, UUID> m = VAN.remove(p.getUUID());
        if (m != null && p.level() instanceof ServerLevel level) {
            for (UUID id : m.values()) {
                Entity e = level.getEntity(id);
                if (e != null) {
                    e.discard();
                }
            }
        }
    }

    private static <T extends Entity> T zet(ServerLevel level, ServerPlayer p, String naam, T e) {
        // The tag is added before the entity joins the level, so opJoin can recognise it when it
        // is later loaded from disk.
        e.addTag(TAG);
        Zicht.alleenVoor(e, p.getUUID());
        level.addFreshEntity(e);
        // Creates the player's inner map on the first entity. A name already present is
        // overwritten with the new UUID.
        VAN.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>())
                .put(naam, e.getUUID());
        return e;
    }

    /**
     * Een stilstaand wezen voor deze speler; een wezen dat er al staat, blijft staan.
     */
    @Nullable
    static SponsguhWezen wezen(ServerLevel level, ServerPlayer p, String naam, Cast cast, Vec3 plek, float yaw) {
        // If the name holds a living entity that is not a SponsguhWezen, al is null and a new
        // creature takes over the name.
        SponsguhWezen al = get(level, p, naam) instanceof SponsguhWezen w ? w : null;
        if (al != null) {
            return al;
        }
        // When create returns null, nothing is registered and null is returned.
        SponsguhWezen w = E2SponsguhFeature.type(cast).create(level, EntitySpawnReason.EVENT);
        if (w == null) {
            return null;
        }
        w.snapTo(plek.x, plek.y, plek.z, yaw, 0);
        // Head and body are turned along with the yaw, so the creature faces that way at once.
        w.setYHeadRot(yaw);
        w.setYBodyRot(yaw);
        w.zetStil(true);
        return zet(level, p, naam, w);
    }

    /**
     * Een ding als item-display voor deze speler; een ding dat er al staat, blijft staan.
     */
    @Nullable
    static Entity ding(ServerLevel level, ServerPlayer p, String naam, String item, Vec3 plek, float schaal) {
        Entity al = get(level, p, naam);
        if (al != null) {
            return al;
        }
        Entity d = EntityType.ITEM_DISPLAY.create(level, EntitySpawnReason.EVENT);
        if (d == null) {
            return null;
        }
        // The NBT is applied before snapTo, so the position set afterwards is the one that counts.
        Nbt.load(d, dingData(item, schaal));
        d.snapTo(plek.x, plek.y, plek.z, 0, 0);
        return zet(level, p, naam, d);
    }

    /**
     * Item-display NBT with one item, ground display and a vertical billboard. Both rotations are
     * the identity quaternion (0, 0, 0, 1) and block and sky light are full at 15. schaal scales
     * all three axes, so 0.5 gives [0.5, 0.5, 0.5].
     */
    static CompoundTag dingData(String item, float schaal) {
        CompoundTag tag = new CompoundTag();
        CompoundTag stapel = new CompoundTag();
        stapel.putString("id", item);
        stapel.putInt("count", 1);
        tag.put("item", stapel);
        tag.putString("item_display", "ground");
        tag.putString("billboard", "vertical");
        CompoundTag vorm = new CompoundTag();
        vorm.put("translation", floats(0, 0, 0));
        vorm.put("left_rotation", floats(0, 0, 0, 1));
        vorm.put("scale", floats(schaal, schaal, schaal));
        vorm.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", vorm);
        CompoundTag licht = new CompoundTag();
        licht.putInt("block", 15);
        licht.putInt("sky", 15);
        tag.put("brightness", licht);
        return tag;
    }

    /**
     * One FloatTag per argument, in the given order.
     */
    static ListTag floats(float... f) {
        ListTag l = new ListTag();
        for (float v : f) {
            l.add(FloatTag.valueOf(v));
        }
        return l;
    }

    /** Eigen entities van sp_zij worden niet van schijf teruggeladen. */
    static void opJoin(EntityJoinLevelEvent event) {
        // Only disk loads are cancelled. Fresh spawns through addFreshEntity join normally even
        // though they carry the tag.
        if (event.loadedFromDisk() && event.getEntity().entityTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }
}

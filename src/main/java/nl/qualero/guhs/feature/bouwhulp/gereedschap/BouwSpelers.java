/*
 * Keeps each player's tool settings and their own saved blueprints in one SavedData attached to
 * the overworld, so `van` hands every caller the same instance whatever dimension they are in.
 * Settings are one compound tag per player, with a sub-tag per tool id that callers edit in place
 * and then report through `veranderd`. The blueprint methods mark the data dirty themselves.
 * `opslaan` and `laad` turn both maps into and out of a tag with an "Instellingen" and an "Eigen"
 * section, each keyed by the player's UUID string.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdruk;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Server-brede (overworld) opslag van alle bouwhulp-instellingen en de "Eigen"-
 * blauwdrukken per speler.
 */
public final class BouwSpelers extends SavedData {
    /**
     * Pairs the empty constructor with `laad` and `opslaan` under the name "bouwhulp_spelers";
     * `van` looks the data up through this type.
     */
    public static final SavedDataType<BouwSpelers> TYPE =
            GuhSavedData.tagType("bouwhulp_spelers", BouwSpelers::new, BouwSpelers::laad, BouwSpelers::opslaan);

    /**
     * Only `bewaar` checks this cap; `laad` keeps stored lists at whatever length they have.
     */
    public static final int MAX_EIGEN = 30;

    private final Map<UUID, CompoundTag> instellingen = new HashMap<>();
    private final Map<UUID, List<Blauwdruk>> eigen = new HashMap<>();

    public static BouwSpelers van(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** De instellingen van dit gereedschap voor deze speler (live, muteerbaar). */
    public CompoundTag instelling(UUID speler, Gereedschap g) {
        // Creates missing entries on demand but does not call `setDirty`, so an empty entry
        // created here is written only once something else marks the data dirty.
        CompoundTag alles = instellingen.computeIfAbsent(speler, u -> new CompoundTag());
        if (!alles.contains(g.id())) alles.put(g.id(), new CompoundTag());
        // The sub-tag was just ensured, so this returns the stored tag itself; edits land in the
        // map directly, and `veranderd` must follow for them to be saved.
        return alles.getCompoundOrEmpty(g.id());
    }

    /**
     * This is the only way to mark settings edits dirty, because `instelling` hands out the live
     * tag without noticing changes.
     */
    public void veranderd() {
        setDirty();
    }

    // --- eigen blauwdrukken ---

    public List<Blauwdruk> eigen(UUID speler) {
        // Returns the stored list itself, created empty and kept on first request; `bewaar` and
        // `weg` work on this same list.
        return eigen.computeIfAbsent(speler, u -> new ArrayList<>());
    }

    @Nullable
    public Blauwdruk eigen(UUID speler, String id) {
        // Returns the first match by id in this player's list only, or null if there is none.
        for (Blauwdruk b : eigen(speler)) if (b.id.equals(id)) return b;
        return null;
    }

    @Nullable
    public Blauwdruk zoek(String id) {
        // Searches every player's list; HashMap iteration order is unspecified, so if two players
        // hold the same id, which one is returned is not fixed.
        for (List<Blauwdruk> l : eigen.values())
            for (Blauwdruk b : l) if (b.id.equals(id)) return b;
        return null;
    }

    public boolean bewaar(UUID speler, Blauwdruk b) {
        List<Blauwdruk> l = eigen(speler);
        // At 30 entries the save is refused and nothing changes, including the dirty flag.
        if (l.size() >= MAX_EIGEN) return false;
        // Inserting at index 0 keeps the newest blueprint first.
        l.add(0, b);
        setDirty();
        return true;
    }

    public boolean weg(UUID speler, String id) {
        // Removes every entry with this id, and marks dirty only if at least one was removed.
        boolean weg = eigen(speler).removeIf(b -> b.id.equals(id));
        if (weg) setDirty();
        return weg;
    }

    private CompoundTag opslaan() {
        CompoundTag t = new CompoundTag();
        CompoundTag i = new CompoundTag();
        // Settings tags are put into the output as they stand, keyed by UUID string.
        instellingen.forEach((u, c) -> i.put(u.toString(), c));
        t.put("Instellingen", i);
        CompoundTag e = new CompoundTag();
        eigen.forEach((u, l) -> {
            ListTag lt = new ListTag();
            l.forEach(b -> lt.add(b.opslaan()));
            e.put(u.toString(), lt);
        });
        t.put("Eigen", e);
        return t;
    }

    private static BouwSpelers laad(CompoundTag t) {
        BouwSpelers d = new BouwSpelers();
        CompoundTag i = t.getCompoundOrEmpty("Instellingen");
        for (String k : i.keySet()) {
            // Keys that are not valid UUIDs are skipped silently instead of aborting the whole
            // load.
            try { d.instellingen.put(UUID.fromString(k), i.getCompoundOrEmpty(k)); }
            catch (IllegalArgumentException ignore) {}
        }
        CompoundTag e = t.getCompoundOrEmpty("Eigen");
        for (String k : e.keySet()) {
            try {
                UUID u = UUID.fromString(k);
                ListTag lt = e.getListOrEmpty(k);
                List<Blauwdruk> l = new ArrayList<>();
                // The catch covers this loop too, so an IllegalArgumentException from
                // `Blauwdruk.laad` drops that player's whole list, not just one entry.
                for (int n = 0; n < lt.size(); n++) l.add(Blauwdruk.laad(lt.getCompoundOrEmpty(n)));
                d.eigen.put(u, l);
            } catch (IllegalArgumentException ignore) {}
        }
        return d;
    }
}

/*
 * Keeps the world-wide record of home gates and of which players each owner has admitted, held as
 * saved data on the overworld's data storage. Callers get the one shared instance through
 * van(server), read gates by id or by owner, and change them through zet, wis, hernoem, icoon and
 * laatToe, which mark the data dirty after a change so it is written on the next save. Access
 * follows mag: an owner always reaches his own gates, and another player only when listed under
 * that owner in toegelaten. laad and bewaar convert to and from a compound tag, with UUIDs and
 * dimension ids stored as strings and positions packed into a long.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De thuispoorten: elke poort heeft een eigenaar, en een eigenaar laat toe
 * wie hij wil tot zijn poorten. Elke poort na de eerste kost meer.
 */
public final class Thuispoorten extends SavedData {

    /**
     * Saved under a fixed key; a fresh empty instance comes from the constructor when nothing is
     * stored, laad reads existing data and bewaar writes into a new tag.
     */
    public static final SavedDataType<Thuispoorten> TYPE =
            GuhSavedData.tagType("einde2_trap5_machines_thuispoorten", Thuispoorten::new,
                    Thuispoorten::laad, t -> t.bewaar(new CompoundTag()));
    /**
     * Only hernoem cuts names to this length; zet and laad store names as given.
     */
    public static final int MAX_NAAM = 24;

    /** Eén poort. */
    public static final class Poort {
        public final UUID id;
        public final UUID eigenaar;
        /**
         * plek, naam and icoon can change after creation, while id and eigenaar stay fixed for the
         * gate's life.
         */
        public GlobalPos plek;
        public String naam;
        public String icoon;

        Poort(UUID id, UUID eigenaar, GlobalPos plek, String naam, String icoon) {
            this.id = id;
            this.eigenaar = eigenaar;
            this.plek = plek;
            this.naam = naam;
            this.icoon = icoon;
        }
    }

    /**
     * Keyed by gate id; the LinkedHashMap keeps insertion order, so van(eigenaar), bereikbaar and
     * the saved list all come out in the order gates were added or loaded.
     */
    private final Map<UUID, Poort> poorten = new LinkedHashMap<>();
    /** eigenaar → (speler → naam). */
    private final Map<UUID, Map<UUID, String>> toegelaten = new LinkedHashMap<>();

    public static Thuispoorten van(MinecraftServer server) {
        // Always read from the overworld's storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    @Nullable
    public Poort poort(UUID id) {
        return poorten.get(id);
    }

    /** Sticht of verplaatst: zelfde id, nieuwe plek. */
    public Poort zet(UUID id, UUID eigenaar, GlobalPos plek, String naam, String icoon) {
        // For an id that already exists only the position changes; the owner, name and icon
        // arguments are ignored, so moving a gate keeps its name and icon.
        Poort p = poorten.get(id);
        if (p == null) {
            p = new Poort(id, eigenaar, plek, naam, icoon);
            poorten.put(id, p);
        } else {
            p.plek = plek;
        }
        setDirty();
        return p;
    }

    public void wis(UUID id) {
        if (poorten.remove(id) != null) {
            setDirty();
        }
    }

    public void hernoem(UUID id, String naam) {
        Poort p = poorten.get(id);
        if (p != null) {
            // Example: a 30-character name keeps only its first 24 characters; a name of 24 or
            // fewer is stored unchanged.
            p.naam = naam.length() > MAX_NAAM ? naam.substring(0, MAX_NAAM) : naam;
            setDirty();
        }
    }

    public void icoon(UUID id, String icoon) {
        Poort p = poorten.get(id);
        if (p != null) {
            p.icoon = icoon;
            setDirty();
        }
    }

    public List<Poort> van(UUID eigenaar) {
        List<Poort> uit = new ArrayList<>();
        for (Poort p : poorten.values()) {
            if (p.eigenaar.equals(eigenaar)) {
                uit.add(p);
            }
        }
        return uit;
    }

    public boolean mag(UUID eigenaar, UUID speler) {
        // The empty default map lets owners who never admitted anyone answer false for every other
        // player without a null check.
        return eigenaar.equals(speler) || toegelaten.getOrDefault(eigenaar, Map.of()).containsKey(speler);
    }

    /** Alle poorten waar de speler bij mag. */
    public List<Poort> bereikbaar(UUID speler) {
        List<Poort> uit = new ArrayList<>();
        for (Poort p : poorten.values()) {
            if (mag(p.eigenaar, speler)) {
                uit.add(p);
            }
        }
        return uit;
    }

    public Map<UUID, String> toegelaten(UUID eigenaar) {
        return toegelaten.getOrDefault(eigenaar, Map.of());
    }

    public void laatToe(UUID eigenaar, UUID speler, String naam, boolean toe) {
        // The owner's map is created even when removing, so an owner with only removals is kept
        // with an empty map and saved as an empty compound.
        Map<UUID, String> m = toegelaten.computeIfAbsent(eigenaar, k -> new LinkedHashMap<>());
        if (toe) {
            m.put(speler, naam);
        } else {
            m.remove(speler);
        }
        setDirty();
    }

    /** Basiskosten, plus 50 voor elke poort na de eerste. */
    public int kosten(UUID eigenaar) {
        // Example: 0 or 1 gates cost 200, 3 gates cost 200 + 50 × 2 = 300; the max keeps the
        // zero-gate case from dropping below 200.
        return 200 + 50 * Math.max(0, van(eigenaar).size() - 1);
    }

    private static Thuispoorten laad(CompoundTag tag) {
        Thuispoorten t = new Thuispoorten();
        ListTag lijst = tag.getListOrEmpty("Poorten");
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag c = lijst.getCompoundOrEmpty(i);
            UUID id = uuid(c.getStringOr("Id", ""));
            UUID eigenaar = uuid(c.getStringOr("Eigenaar", ""));
            Identifier dim = Identifier.tryParse(c.getStringOr("Dim", ""));
            // Entries whose id, owner or dimension is missing or does not parse are dropped
            // silently rather than failing the whole load.
            if (id == null || eigenaar == null || dim == null) {
                continue;
            }
            GlobalPos plek = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim),
                    BlockPos.of(c.getLongOr("Pos", 0L)));
            t.poorten.put(id, new Poort(id, eigenaar, plek, c.getStringOr("Naam", ""),
                    c.getStringOr("Icoon", "guhs:thuispoort")));
        }
        CompoundTag toe = tag.getCompoundOrEmpty("Toegelaten");
        // Owner keys that do not parse are skipped together with their whole list; player keys
        // inside a list are dropped one by one.
        for (String e : toe.keySet()) {
            UUID eigenaar = uuid(e);
            if (eigenaar == null) {
                continue;
            }
            CompoundTag m = toe.getCompoundOrEmpty(e);
            Map<UUID, String> namen = new LinkedHashMap<>();
            for (String s : m.keySet()) {
                UUID speler = uuid(s);
                if (speler != null) {
                    namen.put(speler, m.getStringOr(s, ""));
                }
            }
            t.toegelaten.put(eigenaar, namen);
        }
        return t;
    }

    private CompoundTag bewaar(CompoundTag tag) {
        ListTag lijst = new ListTag();
        for (Poort p : poorten.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("Id", p.id.toString());
            c.putString("Eigenaar", p.eigenaar.toString());
            c.putString("Dim", p.plek.dimension().identifier().toString());
            c.putLong("Pos", p.plek.pos().asLong());
            c.putString("Naam", p.naam);
            c.putString("Icoon", p.icoon);
            lijst.add(c);
        }
        tag.put("Poorten", lijst);
        CompoundTag toe = new CompoundTag();
        for (var e : toegelaten.entrySet()) {
            CompoundTag m = new CompoundTag();
            e.getValue().forEach((u, n) -> m.putString(u.toString(), n));
            toe.put(e.getKey().toString(), m);
        }
        tag.put("Toegelaten", toe);
        return tag;
    }

    @Nullable
    private static UUID uuid(String s) {
        try {
            // An empty string gives null without throwing, and a malformed string gives null
            // through the catch, so callers only need a null check.
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

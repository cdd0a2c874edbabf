/*
 * Keeps the state of one round of lootjes as SavedData in the overworld's data storage, created on
 * first use through TYPE. The fields are package-private, keyed by player UUID, and open to code
 * in the same package for reading and writing. Here only brief, backup and wis change them, and
 * each of these calls setDirty so the change gets saved. opslaan writes each collection under its
 * own key, and laad reads them back into a fresh instance, skipping any key or value that is not a
 * valid UUID.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.guhwinter.GuhwinterData;

/**
 * De stand van de lootjes, opgeslagen in de data-opslag van de overworld.
 */
public final class LootjesData extends SavedData {

    /** Eén ingeschreven deelnemer. */
    public record Deelnemer(UUID id, String naam, boolean nep) {}

    /**
     * The id, the constructor for a fresh instance and the two NBT conversions below are handed to
     * GuhwinterData.type together.
     */
    public static final SavedDataType<LootjesData> TYPE = GuhwinterData.type("lootjes", LootjesData::new,
            LootjesData::laad, LootjesData::opslaan);

    public static LootjesData get(MinecraftServer server) {
        // This returns the stored instance, or builds one through TYPE when the storage has none
        // yet.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    // --- velden ---

    final List<Deelnemer> ingeschreven = new ArrayList<>();
    /**
     * wis resets these four flags to false together, and opslaan and laad carry each one under its
     * own key.
     */
    boolean getrokken, mislukt, gevangen, bezorgd;
    /** Gever → ontvanger. */
    final Map<UUID, UUID> lootje = new LinkedHashMap<>();
    /** Welk veld elke gever kreeg. */
    final Map<UUID, Integer> veld = new LinkedHashMap<>();
    final Map<UUID, UUID> tekening = new HashMap<>();
    final Map<UUID, CompoundTag> cadeau = new HashMap<>();
    final Set<UUID> teBezorgen = new LinkedHashSet<>();
    final Set<UUID> klaar = new HashSet<>();
    /** Per speler de soorten brieven. */
    final Map<UUID, List<String>> brieven = new HashMap<>();
    /** Per speler een bewaarde backup. */
    final Map<UUID, CompoundTag> kist = new HashMap<>();

    // --- queries ---

    @Nullable
    public Deelnemer deelnemer(UUID id) {
        // This is a linear scan; if an id were listed twice, the first entry wins.
        for (Deelnemer d : ingeschreven) {
            if (d.id().equals(id)) {
                return d;
            }
        }
        return null;
    }

    public boolean isIngeschreven(UUID id) {
        return deelnemer(id) != null;
    }

    public List<Deelnemer> ingeschreven() {
        // This returns an unmodifiable copy, so callers cannot change the list through it.
        return List.copyOf(ingeschreven);
    }

    public String naam(@Nullable UUID id) {
        Deelnemer d = id == null ? null : deelnemer(id);
        // "?" stands for both a null id and an id that is not registered.
        return d == null ? "?" : d.naam();
    }

    @Nullable
    public UUID lootjeVan(UUID gever) {
        return lootje.get(gever);
    }

    @Nullable
    public UUID geverVoor(UUID ontvanger) {
        // A reverse lookup over every pair. It returns the first giver in insertion order, or null
        // when nobody drew this receiver.
        for (Map.Entry<UUID, UUID> e : lootje.entrySet()) {
            if (e.getValue().equals(ontvanger)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Het veld van deze deelnemer, of -1. */
    public int veldVan(UUID gever) {
        // -1 means no field has been assigned to this giver.
        return veld.getOrDefault(gever, -1);
    }

    @Nullable
    public UUID eigenaarVanVeld(int i) {
        for (Map.Entry<UUID, Integer> e : veld.entrySet()) {
            // The Integer value is unboxed against the int, so this compares numbers, not
            // references.
            if (e.getValue() == i) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Voegt een brief van deze soort toe voor de speler. */
    void brief(UUID speler, String soort) {
        // Kinds are appended, so the same kind can occur several times and the order is kept.
        brieven.computeIfAbsent(speler, k -> new ArrayList<>()).add(soort);
        setDirty();
    }

    /** Bewaart een kopie van de backup, of wist die bij {@code null}. */
    void backup(UUID speler, @Nullable CompoundTag k) {
        if (k == null) {
            kist.remove(speler);
        } else {
            // A copy is stored, so later changes to the caller's tag do not alter the backup.
            kist.put(speler, k.copy());
        }
        setDirty();
    }

    /** Wist de ronde; de backups in {@link #kist} blijven. */
    void wis() {
        // This clears every round field and flag; kist is not touched, so backups survive into the
        // next round.
        ingeschreven.clear();
        getrokken = mislukt = gevangen = bezorgd = false;
        lootje.clear();
        veld.clear();
        tekening.clear();
        cadeau.clear();
        teBezorgen.clear();
        klaar.clear();
        brieven.clear();
        setDirty();
    }

    // --- opslaan ---

    static CompoundTag opslaan(LootjesData d) {
        CompoundTag t = new CompoundTag();
        ListTag in = new ListTag();
        // Each participant is written with the Id, Naam and Nep keys that laad reads back.
        for (Deelnemer x : d.ingeschreven) {
            CompoundTag c = new CompoundTag();
            c.putString("Id", x.id().toString());
            c.putString("Naam", x.naam());
            c.putBoolean("Nep", x.nep());
            in.add(c);
        }
        t.put("Ingeschreven", in);
        t.putBoolean("Getrokken", d.getrokken);
        t.putBoolean("Mislukt", d.mislukt);
        t.putBoolean("Gevangen", d.gevangen);
        t.putBoolean("Bezorgd", d.bezorgd);
        t.put("Lootje", uuidMap(d.lootje));
        CompoundTag v = new CompoundTag();
        // The field map is written as a compound keyed by the UUID string, with the field index as
        // an int.
        d.veld.forEach((u, i) -> v.putInt(u.toString(), i));
        t.put("Veld", v);
        t.put("Tekening", uuidMap(d.tekening));
        CompoundTag c = new CompoundTag();
        // The tags are copied on save, so the written NBT does not share objects with the live
        // maps; the same holds for Kist below.
        d.cadeau.forEach((u, tag) -> c.put(u.toString(), tag.copy()));
        t.put("Cadeau", c);
        t.put("TeBezorgen", uuidLijst(d.teBezorgen));
        t.put("Klaar", uuidLijst(d.klaar));
        CompoundTag b = new CompoundTag();
        // Each player's letters become a list of string tags under their UUID, in the order they
        // were added.
        d.brieven.forEach((u, l) -> {
            ListTag lt = new ListTag();
            l.forEach(s -> lt.add(net.minecraft.nbt.StringTag.valueOf(s)));
            b.put(u.toString(), lt);
        });
        t.put("Brieven", b);
        CompoundTag k = new CompoundTag();
        d.kist.forEach((u, tag) -> k.put(u.toString(), tag.copy()));
        t.put("Kist", k);
        return t;
    }

    /**
     * Missing keys give empty collections and false flags, so an empty tag loads as a fresh round.
     */
    static LootjesData laad(CompoundTag t) {
        LootjesData d = new LootjesData();
        for (Tag x : t.getListOrEmpty("Ingeschreven")) {
            if (x instanceof CompoundTag c) {
                // Participants whose Id is missing or not a UUID are skipped; a missing Naam
                // becomes "?".
                UUID u = uuid(c.getStringOr("Id", ""));
                if (u != null) {
                    d.ingeschreven.add(new Deelnemer(u, c.getStringOr("Naam", "?"), c.getBooleanOr("Nep", false)));
                }
            }
        }
        d.getrokken = t.getBooleanOr("Getrokken", false);
        d.mislukt = t.getBooleanOr("Mislukt", false);
        d.gevangen = t.getBooleanOr("Gevangen", false);
        d.bezorgd = t.getBooleanOr("Bezorgd", false);
        leesUuidMap(t.getCompoundOrEmpty("Lootje"), d.lootje);
        CompoundTag v = t.getCompoundOrEmpty("Veld");
        for (String k : v.keySet()) {
            UUID u = uuid(k);
            if (u != null) {
                // A field value that cannot be read as an int becomes -1, the same value veldVan
                // returns for "none".
                d.veld.put(u, v.getIntOr(k, -1));
            }
        }
        leesUuidMap(t.getCompoundOrEmpty("Tekening"), d.tekening);
        CompoundTag c = t.getCompoundOrEmpty("Cadeau");
        for (String k : c.keySet()) {
            UUID u = uuid(k);
            if (u != null) {
                d.cadeau.put(u, c.getCompoundOrEmpty(k));
            }
        }
        leesUuidLijst(t.getListOrEmpty("TeBezorgen"), d.teBezorgen);
        leesUuidLijst(t.getListOrEmpty("Klaar"), d.klaar);
        CompoundTag b = t.getCompoundOrEmpty("Brieven");
        for (String k : b.keySet()) {
            UUID u = uuid(k);
            if (u != null) {
                List<String> l = new ArrayList<>();
                for (Tag x : b.getListOrEmpty(k)) {
                    // asString yields nothing for non-string tags, so those entries are left out.
                    x.asString().ifPresent(l::add);
                }
                d.brieven.put(u, l);
            }
        }
        CompoundTag k = t.getCompoundOrEmpty("Kist");
        for (String s : k.keySet()) {
            UUID u = uuid(s);
            if (u != null) {
                d.kist.put(u, k.getCompoundOrEmpty(s));
            }
        }
        return d;
    }

    private static CompoundTag uuidMap(Map<UUID, UUID> m) {
        CompoundTag t = new CompoundTag();
        m.forEach((a, b) -> t.putString(a.toString(), b.toString()));
        return t;
    }

    private static void leesUuidMap(CompoundTag t, Map<UUID, UUID> m) {
        for (String k : t.keySet()) {
            UUID a = uuid(k);
            // A pair is kept only when both the key and the stored value parse as UUIDs.
            UUID b = uuid(t.getStringOr(k, ""));
            if (a != null && b != null) {
                m.put(a, b);
            }
        }
    }

    private static ListTag uuidLijst(Set<UUID> s) {
        ListTag l = new ListTag();
        s.forEach(u -> l.add(net.minecraft.nbt.StringTag.valueOf(u.toString())));
        return l;
    }

    private static void leesUuidLijst(ListTag l, Set<UUID> s) {
        for (Tag x : l) {
            // Optional.map turns a null from uuid into an empty Optional, so non-string and
            // malformed entries are both skipped.
            x.asString().map(LootjesData::uuid).ifPresent(s::add);
        }
    }

    @Nullable
    static UUID uuid(String s) {
        // Malformed strings give null instead of an exception, which lets every reader above
        // filter them with one check.
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

/*
 * Saved world data that holds every band: a map from owner UUID to that owner's members, keyed by
 * member id and kept in the order they joined. One instance lives in the overworld's data storage.
 * Readers use van, guhsVan and vind, while writers go through rec, which creates records and keeps
 * each id in only one band. Changes to a Rec's public fields are saved only if the caller marks
 * the data dirty. save flattens everything into one list of tags, which load rebuilds.
 */
package nl.qualero.guhs.feature.band;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.taal.Tekst;

/**
 * De band van elke speler, in de wereld opgeslagen: per eigenaar de guhs en maatjes (vadsjes en
 * items) die van hem zijn, in de volgorde waarin ze bij hem kwamen, met hun naam, uiterlijk, plek
 * en hartjes.
 */
public final class BandData extends SavedData {

    /**
     * Saved under the name "band" through the save and load methods of this class.
     */
    public static final SavedDataType<BandData> TYPE =
            GuhSavedData.tagType("band", BandData::new, BandData::load, BandData::save);

    /** Eén lid van de band. */
    public static final class Rec {
        /**
         * Fixed at creation; it is also the key of this record in its owner's map.
         */
        public final UUID id;
        /** Een guh ({@code true}) of een maatje. */
        public boolean guh;
        /** De soort wezen (het pad van het entity-type), {@code "guh"} voor een guh. */
        public String soort = "guh";
        /** De gegeven naam, leeg als er geen is. */
        public Component naam = Component.empty();
        /**
         * Filled by Band.bijwerken from Band.looks.
         */
        public CompoundTag looks = new CompoundTag();
        /** De {@link Band#dag} waarop hij bij de band kwam; negatief als onbekend. */
        public long sindsDag = -1L;
        /**
         * Starts as unknown; Band.bijwerken replaces an unknown place with the guh's live
         * position.
         */
        public Plek plek = Plek.ONBEKEND;
        /**
         * Set by GuhVolger.zet exactly when the place kind is IN_DE_WOLKJES, and cleared by
         * Band.bijwerken.
         */
        public boolean dood;
        /**
         * Raised one at a time by feeding, up to BandEvents.MAX_HARTJES.
         */
        public int hartjes;

        Rec(UUID id) {
            this.id = id;
        }

        /** De naam voor de speler: de gegeven naam, anders de naam van de soort. */
        public Component weergave() {
            // Without a given name, the translation key is entity.guhs. plus soort: for example,
            // soort "guh" gives "entity.guhs.guh".
            return !Tekst.empty(naam) ? naam : Component.translatable("entity.guhs." + soort);
        }
    }

    /**
     * The outer HashMap keeps owners in no order; the inner LinkedHashMaps keep members in the
     * order they joined, which is the order van returns.
     */
    private final Map<UUID, Map<UUID, Rec>> band = new HashMap<>();

    public static BandData get(MinecraftServer s) {
        // Always the overworld storage, so every dimension sees the same instance; an empty one is
        // created when nothing is saved.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Alle leden van de band van deze eigenaar. */
    public List<Rec> van(UUID eigenaar) {
        // Returns a new list, so changing the list leaves the band alone, but the Rec objects
        // inside are the live records.
        return new ArrayList<>(band.getOrDefault(eigenaar, Map.of()).values());
    }

    /** Alleen de guhs van de band van deze eigenaar. */
    public List<Rec> guhsVan(UUID eigenaar) {
        List<Rec> uit = new ArrayList<>();
        for (Rec r : band.getOrDefault(eigenaar, Map.of()).values()) if (r.guh) uit.add(r);
        return uit;
    }

    /** Het lid {@code id} van de band van deze eigenaar, of null. */
    @Nullable
    public Rec vind(UUID eigenaar, UUID id) {
        // Read only: an unknown owner gives null without creating an empty band.
        return band.getOrDefault(eigenaar, Map.of()).get(id);
    }

    /** Het lid {@code id} van de band van deze eigenaar; nieuw als het er nog niet was. */
    Rec rec(UUID eigenaar, UUID id) {
        // A member belongs to one band only: a new owner takes it over.
        for (var e : band.entrySet()) if (!e.getKey().equals(eigenaar)) e.getValue().remove(id);
        // Marks the data dirty on every call, whether or not anything was removed or created.
        setDirty();
        // Creates the owner's map and the record on demand; an existing record comes back with its
        // fields unchanged.
        return band.computeIfAbsent(eigenaar, k -> new LinkedHashMap<>()).computeIfAbsent(id, Rec::new);
    }

    /** De eigenaar in wiens band {@code id} staat, of null. */
    @Nullable
    UUID eigenaarVan(UUID id) {
        // A linear scan over all owners that returns the first owner holding the id; rec keeps
        // that to at most one owner.
        for (var e : band.entrySet()) if (e.getValue().containsKey(id)) return e.getKey();
        return null;
    }

    /**
     * Members are written as one flat list, each tagged with its owner, and load rebuilds the
     * nested maps. An owner with no members leaves nothing behind.
     */
    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        band.forEach((eigenaar, leden) -> leden.values().forEach(r -> {
            CompoundTag c = new CompoundTag();
            c.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
            c.store("Id", UUIDUtil.CODEC, r.id);
            c.putBoolean("Guh", r.guh);
            c.putString("Soort", r.soort);
            Tekst.put(c, "Naam", r.naam);
            // Copied so that later changes to the live record do not alter the saved tag.
            c.put("Looks", r.looks.copy());
            c.putLong("Sinds", r.sindsDag);
            c.put("Plek", r.plek.opslaan());
            c.putBoolean("Dood", r.dood);
            c.putInt("Hartjes", r.hartjes);
            l.add(c);
        }));
        t.put("Band", l);
        return t;
    }

    private static BandData load(CompoundTag t) {
        BandData d = new BandData();
        ListTag l = t.getListOrEmpty("Band");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            UUID eigenaar = c.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
            UUID id = c.read("Id", UUIDUtil.CODEC).orElse(null);
            // An entry missing either UUID is dropped on its own, so the rest of the load goes on.
            if (eigenaar == null || id == null) continue;
            Rec r = new Rec(id);
            // The defaults match the Rec defaults except Guh, which is true for entries written
            // without it.
            r.guh = c.getBooleanOr("Guh", true);
            r.soort = c.getStringOr("Soort", "guh");
            r.naam = Tekst.get(c, "Naam");
            r.looks = c.getCompoundOrEmpty("Looks").copy();
            r.sindsDag = c.getLongOr("Sinds", -1L);
            r.plek = Plek.laden(c.getCompoundOrEmpty("Plek"));
            r.dood = c.getBooleanOr("Dood", false);
            r.hartjes = c.getIntOr("Hartjes", 0);
            // Uses put rather than computeIfAbsent: a later duplicate of the same owner and id
            // replaces the earlier one and keeps its original position.
            d.band.computeIfAbsent(eigenaar, k -> new LinkedHashMap<>()).put(id, r);
        }
        return d;
    }
}

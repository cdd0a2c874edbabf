/*
 * Keeps every published blueprint in one saved-data instance on the overworld, which van fetches.
 * Changes are only written back after setDirty. publiceer, duimpje and verwijder change the map
 * and mark it dirty, while lijst hands out a sorted copy. opslaan and laad turn the map into an
 * "Ontwerpen" list tag and back, keyed by each blueprint's id.
 */
package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De gepubliceerde blauwdrukken van alle spelers, opgeslagen bij de overworld.
 */
public final class Bibliotheek extends SavedData {

    /**
     * This is the most blueprints one maker may have published, so publiceer rejects an eleventh
     * with VOL.
     */
    public static final int MAX_PER_SPELER = 10;

    public static final SavedDataType<Bibliotheek> TYPE = GuhSavedData.tagType("bouwhulp_bibliotheek",
            Bibliotheek::new, Bibliotheek::laad, Bibliotheek::opslaan);

    /**
     * These are the outcomes of publiceer: LEEG for an empty design, VOL at the per-player limit,
     * AL for an apparent duplicate and OK once stored.
     */
    public enum Uitkomst { OK, VOL, AL, LEEG }

    /**
     * Keyed by blueprint id, with insertion order kept, so saving writes blueprints in the order
     * they were added or loaded.
     */
    private final Map<String, Blauwdruk> ontwerpen = new LinkedHashMap<>();

    public static Bibliotheek van(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public List<Blauwdruk> lijst() {
        List<Blauwdruk> resultaat = new ArrayList<>(ontwerpen.values());
        // Sorts by most thumbs first, and ties go to the larger datum. A 3-thumb design with datum
        // 2000 comes before a 3-thumb one with datum 1000, and both come after any 4-thumb design.
        resultaat.sort(Comparator.comparingInt(Blauwdruk::duimpjes).reversed()
                .thenComparing(Comparator.comparingLong((Blauwdruk b) -> b.datum).reversed()));
        return resultaat;
    }

    @Nullable
    public Blauwdruk get(String id) {
        return ontwerpen.get(id);
    }

    public int vanSpeler(UUID speler) {
        // Calls equals on the given UUID, so blueprints without a maker are never counted.
        return (int) ontwerpen.values().stream().filter(b -> speler.equals(b.maker)).count();
    }

    /** Publiceert een eigen ontwerp; dezelfde naam en hetzelfde aantal blokken van dezelfde maker geeft AL. */
    public Uitkomst publiceer(Blauwdruk eigen, UUID maker, String makerNaam) {
        // The checks run in this order, so an empty design reports LEEG even when the player is
        // already at the limit.
        if (eigen.ontwerp.isLeeg()) {
            return Uitkomst.LEEG;
        }
        if (vanSpeler(maker) >= MAX_PER_SPELER) {
            return Uitkomst.VOL;
        }
        // Duplicates are detected only by maker, name and block count, so two different designs
        // with the same name and block count also give AL.
        for (Blauwdruk b : ontwerpen.values()) {
            if (maker.equals(b.maker) && b.naam.equals(eigen.naam)
                    && b.ontwerp.aantal() == eigen.ontwerp.aantal()) {
                return Uitkomst.AL;
            }
        }
        // The stored entry gets a fresh random id and the current time, whatever id and datum the
        // given blueprint had, and it starts with no thumbs.
        Blauwdruk b = new Blauwdruk(UUID.randomUUID().toString(), eigen.naam, maker, makerNaam,
                System.currentTimeMillis(), eigen.ontwerp, eigen.voorbeeld);
        ontwerpen.put(b.id, b);
        setDirty();
        return Uitkomst.OK;
    }

    /** Eén duimpje per speler; nogmaals geven haalt het weer weg. Geeft terug of het duimpje nu aan staat. */
    public boolean duimpje(String id, UUID speler) {
        Blauwdruk b = ontwerpen.get(id);
        if (b == null) {
            return false;
        }
        // remove returns true when the player already had a thumb, which makes aan false and
        // leaves the thumb removed. Otherwise the thumb is added.
        boolean aan = !b.duimpjes.remove(speler);
        if (aan) {
            b.duimpjes.add(speler);
        }
        setDirty();
        return aan;
    }

    /** Alleen de maker of een operator mag verwijderen; geeft terug of het gelukt is. */
    public boolean verwijder(String id, UUID wie, boolean op) {
        Blauwdruk b = ontwerpen.get(id);
        // Operators may remove any blueprint and others only their own. A blueprint without a
        // maker can only be removed by an operator, because wie.equals(null) is false.
        if (b == null || (!op && !wie.equals(b.maker))) {
            return false;
        }
        ontwerpen.remove(id);
        setDirty();
        return true;
    }

    private CompoundTag opslaan() {
        CompoundTag tag = new CompoundTag();
        ListTag lijst = new ListTag();
        ontwerpen.values().forEach(b -> lijst.add(b.opslaan()));
        tag.put("Ontwerpen", lijst);
        return tag;
    }

    private static Bibliotheek laad(CompoundTag tag) {
        Bibliotheek bibliotheek = new Bibliotheek();
        // A missing list gives an empty library, and a later entry with the same id replaces an
        // earlier one.
        ListTag lijst = tag.getListOrEmpty("Ontwerpen");
        for (int i = 0; i < lijst.size(); i++) {
            Blauwdruk b = Blauwdruk.laad(lijst.getCompoundOrEmpty(i));
            bibliotheek.ontwerpen.put(b.id, b);
        }
        return bibliotheek;
    }
}

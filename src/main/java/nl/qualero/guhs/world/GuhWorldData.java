/*
 * Stores per-player guh progress in the overworld's saved data: the sets of seen and tamed
 * variants and a quests tag. get obtains the single instance for the server, and player hands out
 * a mutable record. load and save convert it to a Spelers compound keyed by UUID string; each
 * entry holds Seen and Tamed string lists and a Quests compound.
 */
package nl.qualero.guhs.world;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.storage.GuhSavedData;

/** Wat de wereld per speler over de guhs onthoudt: welke varianten hij zag en welke hij temde. */
public final class GuhWorldData extends SavedData {

    /**
     * Binds the constructor and the load and save functions below to the storage name world.
     */
    public static final SavedDataType<GuhWorldData> TYPE =
            GuhSavedData.tagType("world", GuhWorldData::new, GuhWorldData::load, GuhWorldData::save);

    /** De gegevens van één speler. */
    public static final class PlayerData {
        /** De varianten die de speler zag (een blad in de Guhdex). */
        public final Set<GuhVariant> seen = EnumSet.noneOf(GuhVariant.class);
        /** De varianten die de speler temde (een ster op het blad). */
        public final Set<GuhVariant> tamed = EnumSet.noneOf(GuhVariant.class);
        /** De voortgang van zijn verhalen en klusjes (zie GuhQuests). */
        public CompoundTag quests = new CompoundTag();
    }

    private final Map<UUID, PlayerData> spelers = new HashMap<>();

    public static GuhWorldData get(MinecraftServer server) {
        // Always uses the overworld's storage, so all dimensions share one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** De gegevens van deze speler; nieuw als hij nog niets had. Ze worden altijd opgeslagen. */
    public PlayerData player(UUID speler) {
        // Marked dirty on every call, even a read, because the caller may change the returned sets
        // or tag without telling this class.
        setDirty();
        return spelers.computeIfAbsent(speler, k -> new PlayerData());
    }

    private static GuhWorldData load(CompoundTag tag) {
        GuhWorldData data = new GuhWorldData();
        CompoundTag spelers = tag.getCompoundOrEmpty("Spelers");
        for (String id : spelers.keySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                // Keys that are not valid UUID strings are skipped, dropping that entry instead of
                // failing the whole load.
                continue;
            }
            CompoundTag t = spelers.getCompoundOrEmpty(id);
            PlayerData p = new PlayerData();
            lees(t.getListOrEmpty("Seen"), p.seen);
            lees(t.getListOrEmpty("Tamed"), p.tamed);
            // Copied so the live quests tag shares no structure with the tag being loaded; save
            // copies again for the same reason.
            p.quests = t.getCompoundOrEmpty("Quests").copy();
            data.spelers.put(uuid, p);
        }
        return data;
    }

    private static void lees(ListTag l, Set<GuhVariant> in) {
        for (Tag t : l) {
            // Entries that are not strings are ignored; each id is turned into a variant by
            // GuhVariant.byId.
            if (t instanceof StringTag s) in.add(GuhVariant.byId(s.value()));
        }
    }

    private static ListTag schrijf(Set<GuhVariant> set) {
        ListTag l = new ListTag();
        // Written in the set's iteration order, which for an EnumSet is the declaration order of
        // GuhVariant.
        for (GuhVariant v : set) l.add(StringTag.valueOf(v.id()));
        return l;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag s = new CompoundTag();
        for (Map.Entry<UUID, PlayerData> e : spelers.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.put("Seen", schrijf(e.getValue().seen));
            t.put("Tamed", schrijf(e.getValue().tamed));
            t.put("Quests", e.getValue().quests.copy());
            s.put(e.getKey().toString(), t);
        }
        tag.put("Spelers", s);
        return tag;
    }
}

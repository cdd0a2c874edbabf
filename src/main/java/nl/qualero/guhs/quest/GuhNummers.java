/*
 * Keeps, for each owner, a lasting number for every guh plus the next free number, stored in the
 * overworld's saved data. Reads go through nummer or getemd. Both first run vulAan, which numbers
 * every guh that BandData lists for the owner but that has no number yet, so numbers follow
 * sindsDag order where that is known. save and load turn both maps into one NBT compound per owner
 * and back. Every change calls setDirty so the storage writes it out.
 */
package nl.qualero.guhs.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.band.BandData;
import nl.qualero.guhs.storage.GuhSavedData;

/** Het nummer van elke guh, per eigenaar doorlopend genummerd. */
public final class GuhNummers extends SavedData {

    /**
     * Ties the storage key to the constructor, load and save methods below.
     */
    public static final SavedDataType<GuhNummers> TYPE = GuhSavedData.tagType(
            "guh_nummers", GuhNummers::new, GuhNummers::load, GuhNummers::save);

    /**
     * Owner to (guh to number). Entries are never removed and volgende only grows, so a number is
     * not handed out twice for the same owner.
     */
    private final Map<UUID, Map<UUID, Integer>> nummers = new HashMap<>();
    /**
     * Owner to the next number to hand out; an owner that is absent starts at 1.
     */
    private final Map<UUID, Integer> volgende = new HashMap<>();

    public static GuhNummers get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /// Zoekt het nummer op; ontbreekt het, dan worden eerst de guhs zonder nummer aangevuld. Anders 0.
    public static int nummer(MinecraftServer server, UUID eigenaar, UUID guh) {
        GuhNummers data = get(server);
        // Map.of() lets a plain read miss without creating an owner entry; only a miss goes on to
        // vulAan.
        Integer nr = data.nummers.getOrDefault(eigenaar, Map.of()).get(guh);
        if (nr != null) return nr;
        data.vulAan(server, eigenaar);
        // Still 0 after filling when BandData does not list this guh for the owner.
        return data.nummers.getOrDefault(eigenaar, Map.of()).getOrDefault(guh, 0);
    }

    /// Geeft het bestaande nummer, of kent deze guh het volgende vrije nummer toe.
    public static int getemd(MinecraftServer server, UUID eigenaar, UUID guh) {
        GuhNummers data = get(server);
        // Filling first lets every guh BandData already lists take its sindsDag-ordered number
        // before this guh can take the next one.
        data.vulAan(server, eigenaar);
        Map<UUID, Integer> eigen = data.nummers.computeIfAbsent(eigenaar, k -> new HashMap<>());
        Integer al = eigen.get(guh);
        if (al != null) return al;
        // Example: with volgende at 4, this guh gets 4 and 5 is stored as the next number.
        int nr = data.volgende.getOrDefault(eigenaar, 1);
        eigen.put(guh, nr);
        data.volgende.put(eigenaar, nr + 1);
        data.setDirty();
        return nr;
    }

    /// Geeft guhs zonder nummer de volgende nummers, op volgorde van sindsDag (onbekende dag achteraan).
    private void vulAan(MinecraftServer server, UUID eigenaar) {
        Map<UUID, Integer> eigen = nummers.computeIfAbsent(eigenaar, k -> new HashMap<>());
        List<BandData.Rec> zonder = new ArrayList<>();
        for (BandData.Rec r : BandData.get(server).guhsVan(eigenaar))
            if (!eigen.containsKey(r.id)) zonder.add(r);
        if (zonder.isEmpty()) return;
        // A negative sindsDag counts as unknown and sorts last; List.sort is stable, so equal days
        // keep BandData's order. Example: days 5, -1 and 2 with next number 4 give 2→4, 5→5, -1→6,
        // and volgende becomes 7.
        zonder.sort(Comparator.comparingLong(r -> r.sindsDag < 0L ? Long.MAX_VALUE : r.sindsDag));
        int nr = volgende.getOrDefault(eigenaar, 1);
        for (BandData.Rec r : zonder) eigen.put(r.id, nr++);
        volgende.put(eigenaar, nr);
        setDirty();
    }

    private CompoundTag save() {
        CompoundTag out = new CompoundTag();
        CompoundTag e = new CompoundTag();
        nummers.forEach((eigenaar, m) -> {
            CompoundTag t = new CompoundTag();
            m.forEach((guh, nr) -> t.putInt(guh.toString(), nr));
            CompoundTag o = new CompoundTag();
            o.put("Guhs", t);
            // Volgende is only written for owners that have a guh map; vulAan and getemd create
            // that map for every owner they touch.
            o.putInt("Volgende", volgende.getOrDefault(eigenaar, 1));
            e.put(eigenaar.toString(), o);
        });
        out.put("Eigenaars", e);
        return out;
    }

    private static GuhNummers load(CompoundTag tag) {
        GuhNummers data = new GuhNummers();
        CompoundTag e = tag.getCompoundOrEmpty("Eigenaars");
        for (String key : e.keySet()) {
            // A key that is not a UUID, for the owner or for any of its guhs, throws here and
            // drops that owner's whole entry; other owners still load.
            try {
                UUID eigenaar = UUID.fromString(key);
                CompoundTag o = e.getCompoundOrEmpty(key);
                Map<UUID, Integer> m = new HashMap<>();
                CompoundTag t = o.getCompoundOrEmpty("Guhs");
                for (String g : t.keySet()) m.put(UUID.fromString(g), t.getIntOr(g, 0));
                data.nummers.put(eigenaar, m);
                data.volgende.put(eigenaar, o.getIntOr("Volgende", 1));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }
}

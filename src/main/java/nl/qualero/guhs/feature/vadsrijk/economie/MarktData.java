/*
 * Holds the market's saved state: the open offers, the next offer id, and each player's pending
 * earnings and sale count, keyed by UUID. Markt changes the package-visible fields directly and
 * calls setDirty afterwards. save writes the offers plus one merged list of players, and load
 * rebuilds the fields from it, skipping entries without a readable UUID.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Opgeslagen staat van de markt van Vadsrijk: het aanbod dat te koop staat, de opbrengst die
 * verkopers nog moeten ophalen en hoeveel elke verkoper al heeft verkocht.
 */
public final class MarktData extends SavedData {

    /**
     * Binds the storage key "vr_economie_markt" to the empty constructor, load and save.
     */
    public static final SavedDataType<MarktData> TYPE =
            GuhSavedData.tagType("vr_economie_markt", MarktData::new, MarktData::load, MarktData::save);

    /** Een aanbod dat te koop staat, met het item als opgeslagen tag. */
    public record Aanbod(long id, UUID verkoper, String naam, CompoundTag item,
                         long prijs, String slot, String klasse, int zeldzaamheid, int level,
                         String zoek, long tijd) {}

    /**
     * Next offer id. It starts at 1 and is saved, so ids keep increasing across restarts.
     */
    long volgende = 1;
    /**
     * Offers kept in placement order; stuur sorts its own copy.
     */
    final List<Aanbod> aanbod = new ArrayList<>();
    /** Opbrengst die een verkoper nog moet ophalen. */
    final Map<UUID, Long> opbrengst = new HashMap<>();
    /** Hoeveel een verkoper heeft verkocht. Vanaf tien verkopen volgt een titel. */
    final Map<UUID, Integer> verkocht = new HashMap<>();

    public static MarktData get(MinecraftServer s) {
        // The data always lives in the overworld's storage, giving one market per server; when
        // nothing is stored yet, a new empty MarktData is created.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    @Nullable
    public Aanbod aanbod(long id) {
        // A linear scan over all offers; the first match wins.
        for (Aanbod a : aanbod) if (a.id == id) return a;
        return null;
    }

    public List<Aanbod> alle() {
        // An unmodifiable snapshot, so callers cannot change the live list through it.
        return List.copyOf(aanbod);
    }

    public long opbrengst(UUID id) {
        return opbrengst.getOrDefault(id, 0L);
    }

    public int verkocht(UUID id) {
        return verkocht.getOrDefault(id, 0);
    }

    public int aantalVan(UUID speler) {
        int n = 0;
        // This count is what Markt checks against MAX_PER_SPELER.
        for (Aanbod a : aanbod) if (a.verkoper.equals(speler)) n++;
        return n;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putLong("Volgende", volgende);
        ListTag l = new ListTag();
        for (Aanbod a : aanbod) {
            CompoundTag c = new CompoundTag();
            c.putLong("Id", a.id);
            c.store("Verkoper", UUIDUtil.CODEC, a.verkoper);
            c.putString("Naam", a.naam);
            c.put("Item", a.item);
            c.putLong("Prijs", a.prijs);
            c.putString("Slot", a.slot);
            c.putString("Klasse", a.klasse);
            c.putInt("Zeldzaamheid", a.zeldzaamheid);
            c.putInt("Level", a.level);
            c.putString("Zoek", a.zoek);
            c.putLong("Tijd", a.tijd);
            l.add(c);
        }
        t.put("Aanbod", l);
        // Both maps are merged into one "Spelers" list. Each player with pending earnings gets an
        // entry with their sale count. Then each player with only sales gets an entry with Munten
        // 0. For example, A owes 50 after 3 sales and B has 12 sales with nothing pending: this
        // gives two entries.
        ListTag o = new ListTag();
        opbrengst.forEach((id, n) -> {
            CompoundTag c = new CompoundTag();
            c.store("Speler", UUIDUtil.CODEC, id);
            c.putLong("Munten", n);
            c.putInt("Verkocht", verkocht.getOrDefault(id, 0));
            o.add(c);
        });
        verkocht.forEach((id, n) -> {
            if (opbrengst.containsKey(id)) return;
            CompoundTag c = new CompoundTag();
            c.store("Speler", UUIDUtil.CODEC, id);
            c.putLong("Munten", 0);
            c.putInt("Verkocht", n);
            o.add(c);
        });
        t.put("Spelers", o);
        return t;
    }

    private static MarktData load(CompoundTag t) {
        MarktData m = new MarktData();
        m.volgende = t.getLongOr("Volgende", 1);
        ListTag l = t.getListOrEmpty("Aanbod");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            UUID v = c.read("Verkoper", UUIDUtil.CODEC).orElse(null);
            // An offer whose seller UUID cannot be read is dropped, along with its item.
            if (v == null) continue;
            // Missing fields fall back to id 0, name "?", price 1, and -1 for rarity and level.
            m.aanbod.add(new Aanbod(c.getLongOr("Id", 0), v, c.getStringOr("Naam", "?"),
                    c.getCompoundOrEmpty("Item"), c.getLongOr("Prijs", 1), c.getStringOr("Slot", ""),
                    c.getStringOr("Klasse", ""), c.getIntOr("Zeldzaamheid", -1), c.getIntOr("Level", -1),
                    c.getStringOr("Zoek", ""), c.getLongOr("Tijd", 0)));
        }
        ListTag o = t.getListOrEmpty("Spelers");
        for (int i = 0; i < o.size(); i++) {
            CompoundTag c = o.getCompoundOrEmpty(i);
            UUID id = c.read("Speler", UUIDUtil.CODEC).orElse(null);
            if (id == null) continue;
            long n = c.getLongOr("Munten", 0);
            // Zeros are not stored, which matches the getOrDefault fallbacks and the Munten 0
            // entries written by save.
            if (n > 0) m.opbrengst.put(id, n);
            int k = c.getIntOr("Verkocht", 0);
            if (k > 0) m.verkocht.put(id, k);
        }
        return m;
    }
}

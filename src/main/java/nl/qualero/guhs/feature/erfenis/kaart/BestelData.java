/*
 * Stores the map order state per player as saved data on the overworld, keyed by player UUID. Each
 * Speler holds its carts, an optional star order with its day, delivery and stamp counters, help
 * bookkeeping and a list of message strings. save and load mirror each other tag by tag. Absent
 * tags fall back to -1 for the day fields and 0 for the counters, and list entries that are not
 * compounds or have no readable Id are dropped.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De bestellingen van de kaart, per speler.
 */
public final class BestelData extends SavedData {

    /**
     * Binds the saved-data name to the constructor, loader and saver used to read and write this
     * data.
     */
    static final SavedDataType<BestelData> TYPE = GuhSavedData.tagType(
        "erfenis_bestellingen", BestelData::new, BestelData::load, BestelData::save);

    public static final class Speler {

        public final List<Bestelling> karren = new ArrayList<>();
        @Nullable
        public Bestelling ster;
        /**
         * -1 is the value of a new Speler and the fallback when the tag is absent; the same holds
         * for hulpDag.
         */
        public long sterDag = -1;
        public int geleverd;
        public int teller;
        public int stempels;

        public long hulpDag = -1;
        public int hulpBeloond;
        public final List<UUID> geholpen = new ArrayList<>();

        public final List<String> berichten = new ArrayList<>();

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            ListTag k = new ListTag();
            for (Bestelling b : karren) k.add(b.save());
            t.put("Karren", k);
            // Ster is written only when set, so load leaves ster null when the tag is missing and
            // a null star survives a round trip.
            if (ster != null) t.put("Ster", ster.save());
            t.putLong("SterDag", sterDag);
            t.putInt("Geleverd", geleverd);
            t.putInt("Teller", teller);
            t.putInt("Stempels", stempels);
            t.putLong("HulpDag", hulpDag);
            t.putInt("HulpBeloond", hulpBeloond);
            ListTag g = new ListTag();
            for (UUID u : geholpen) {
                CompoundTag c = new CompoundTag();
                // Each helped UUID gets its own compound, stored under Id through the UUID codec.
                c.store("Id", UUIDUtil.CODEC, u);
                g.add(c);
            }
            t.put("Geholpen", g);
            ListTag b = new ListTag();
            for (String s : berichten) b.add(StringTag.valueOf(s));
            t.put("Berichten", b);
            return t;
        }

        static Speler load(CompoundTag t) {
            Speler s = new Speler();
            for (Tag e : t.getListOrEmpty("Karren")) {
                if (e instanceof CompoundTag c) s.karren.add(Bestelling.load(c));
            }
            t.getCompound("Ster").ifPresent(tag -> s.ster = Bestelling.load(tag));
            s.sterDag = t.getLongOr("SterDag", -1);
            s.geleverd = t.getIntOr("Geleverd", 0);
            s.teller = t.getIntOr("Teller", 0);
            s.stempels = t.getIntOr("Stempels", 0);
            s.hulpDag = t.getLongOr("HulpDag", -1);
            s.hulpBeloond = t.getIntOr("HulpBeloond", 0);
            for (Tag e : t.getListOrEmpty("Geholpen")) {
                if (e instanceof CompoundTag c) {
                    // An entry whose Id does not decode is skipped rather than failing the whole
                    // load.
                    c.read("Id", UUIDUtil.CODEC).ifPresent(s.geholpen::add);
                }
            }
            for (Tag e : t.getListOrEmpty("Berichten")) {
                // Only entries that read as strings are kept.
                e.asString().ifPresent(s.berichten::add);
            }
            return s;
        }
    }

    private final Map<UUID, Speler> spelers = new HashMap<>();
    public boolean snel;

    public static BestelData get(MinecraftServer server) {
        return GuhSavedData.get(
            server.overworld(), TYPE, "guhs_erfenis_bestellingen");
    }

    /**
     * Creates and stores an empty Speler on first use, so it never returns null; bestaand looks
     * without adding one.
     */
    public Speler van(UUID speler) {
        return spelers.computeIfAbsent(speler, k -> new Speler());
    }

    /** Zonder het aan te maken. */
    @Nullable
    public Speler bestaand(UUID speler) {
        return spelers.get(speler);
    }

    public static BestelData load(CompoundTag t) {
        BestelData d = new BestelData();
        // snel is false when the tag is absent.
        d.snel = t.getBooleanOr("Snel", false);
        for (Tag e : t.getListOrEmpty("Spelers")) {
            if (e instanceof CompoundTag c) {
                // Each player compound carries its UUID under Id next to the Speler fields;
                // entries without a decodable Id are ignored.
                c.read("Id", UUIDUtil.CODEC).ifPresent(
                    id -> d.spelers.put(id, Speler.load(c)));
            }
        }
        return d;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("Snel", snel);
        ListTag l = new ListTag();
        for (var e : spelers.entrySet()) {
            CompoundTag c = e.getValue().save();
            // Id is added to the Speler's own compound, which load reads first and then hands
            // whole to Speler.load.
            c.store("Id", UUIDUtil.CODEC, e.getKey());
            l.add(c);
        }
        t.put("Spelers", l);
        return t;
    }
}

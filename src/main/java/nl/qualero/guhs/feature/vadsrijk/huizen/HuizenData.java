/*
 * Keeps the world-wide house state in one SavedData: plot keys mapped to Huis records, a reverse
 * map from player to plot key, and per-player return tags, times and mailbox item lists. Plot keys
 * follow `wijk * 24 + slot`, and eersteVrije, wijkMetPlek and bezet scan keys in that layout.
 * claim and geefOp keep huizen and huisVan in step and call setDirty, as does bewaarVoorPost;
 * changes made straight to the public maps or to a Huis are only saved once setDirty is called.
 * save writes each map as a list of compound tags, and load rebuilds them, drops unreadable
 * houses, keeps one house per owner and raises wijken to cover every loaded plot.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Wereldbrede opslag van de huizen: welke kavel bij welke speler hoort,
 * het huis zelf, en per speler de terug-gegevens, tijden en het postvak.
 * Een kavel heeft sleutel `wijk * 24 + slot`.
 */
public final class HuizenData extends SavedData {

    /**
     * Ties the "vr_huizen" storage name to the no-argument constructor, load and save; get looks
     * the data up through this type.
     */
    public static final SavedDataType<HuizenData> TYPE =
            GuhSavedData.tagType("vr_huizen", HuizenData::new, HuizenData::load, HuizenData::save);

    /** Kavels in een wijk. */
    private static final int KAVELS = 24;

    /** De deur naar binnen. */
    public enum Deur {
        OPEN, VRIENDEN, SLOT;

        /**
         * Builds a translation key from the lower-cased name, e.g. VRIENDEN gives
         * "vadsrijk.huizen.deur.vrienden"; Locale.ROOT keeps the lower-casing the same on every
         * system locale.
         */
        public String key() { return "vadsrijk.huizen.deur." + name().toLowerCase(Locale.ROOT); }

        /**
         * Cycles through the doors in declaration order; the modulo wraps SLOT (ordinal 2) back to
         * OPEN (ordinal 0).
         */
        public Deur volgende() { return values()[(ordinal() + 1) % values().length]; }
    }

    /** Een eigenaar z'n huis. */
    public static final class Huis {
        public UUID eigenaar;
        public String naam = "?";
        public HuisSoort soort = HuisSoort.HUISJE;
        /** De variant van 't kavelpatroon. */
        public int variant;
        public Deur deur = Deur.VRIENDEN;
        /** Mogen de vrienden ook inrichten? */
        public boolean vriendenInrichten;
        /** Wie erin mag én z'n naam erbij. */
        public final Map<UUID, String> vrienden = new LinkedHashMap<>();
        /** Geplaatste posities. */
        public final Set<Long> geplaatst = new LinkedHashSet<>();
        /** Opgeborgen trofeeën. */
        public final Set<String> trofeeen = new LinkedHashSet<>();
        /** Het rijdier ("" = geen). */
        public String rijdier = "";
        /** Kleur van het rijdier. */
        public String rijdierKleur = "";
        /** Uiterlijk van het rijdier. */
        public String rijdierUiterlijk = "";
        /** De huisdieren. */
        public final List<String> huisdieren = new ArrayList<>();
        /** Wat er voor het huis betaald is. */
        public long betaald;

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
            t.putString("Naam", naam);
            t.putString("Soort", soort.id());
            t.putInt("Variant", variant);
            t.putString("Deur", deur.name());
            t.putBoolean("VriendenInrichten", vriendenInrichten);
            ListTag v = new ListTag();
            vrienden.forEach((id, n) -> {
                CompoundTag c = new CompoundTag();
                c.store("Id", UUIDUtil.CODEC, id);
                c.putString("Naam", n);
                v.add(c);
            });
            t.put("Vrienden", v);
            // putLongArray needs a primitive array, so the set is copied over in its insertion
            // order.
            long[] g = new long[geplaatst.size()];
            int i = 0;
            for (long l : geplaatst) g[i++] = l;
            t.putLongArray("Geplaatst", g);
            ListTag tr = new ListTag();
            trofeeen.forEach(s -> tr.add(StringTag.valueOf(s)));
            t.put("Trofeeen", tr);
            t.putString("Rijdier", rijdier);
            t.putString("RijdierKleur", rijdierKleur);
            t.putString("RijdierUiterlijk", rijdierUiterlijk);
            ListTag h = new ListTag();
            huisdieren.forEach(s -> h.add(StringTag.valueOf(s)));
            t.put("Huisdieren", h);
            t.putLong("Betaald", betaald);
            return t;
        }

        @Nullable
        public static Huis load(CompoundTag t) {
            // Without a readable owner there is no house: null is returned and HuizenData.load
            // skips the entry.
            UUID e = t.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
            if (e == null) return null;
            Huis h = new Huis();
            h.eigenaar = e;
            h.naam = t.getStringOr("Naam", "?");
            HuisSoort s = HuisSoort.van(t.getStringOr("Soort", "huisje"));
            // Falls back to HUISJE when HuisSoort.van yields null for the stored id.
            h.soort = s == null ? HuisSoort.HUISJE : s;
            h.variant = t.getIntOr("Variant", 0);
            // Deur.valueOf throws on a name that is not a constant, so an unknown stored value
            // becomes VRIENDEN instead of failing the whole load.
            try {
                h.deur = Deur.valueOf(t.getStringOr("Deur", "VRIENDEN"));
            } catch (IllegalArgumentException x) {
                h.deur = Deur.VRIENDEN;
            }
            h.vriendenInrichten = t.getBooleanOr("VriendenInrichten", false);
            ListTag v = t.getListOrEmpty("Vrienden");
            for (int i = 0; i < v.size(); i++) {
                CompoundTag c = v.getCompoundOrEmpty(i);
                // Friend entries without a readable Id are dropped; a missing name becomes "?".
                c.read("Id", UUIDUtil.CODEC).ifPresent(id -> h.vrienden.put(id, c.getStringOr("Naam", "?")));
            }
            for (long l : t.getLongArray("Geplaatst").orElse(new long[0])) h.geplaatst.add(l);
            ListTag tr = t.getListOrEmpty("Trofeeen");
            for (int i = 0; i < tr.size(); i++) tr.getString(i).ifPresent(h.trofeeen::add);
            h.rijdier = t.getStringOr("Rijdier", "");
            h.rijdierKleur = t.getStringOr("RijdierKleur", "");
            h.rijdierUiterlijk = t.getStringOr("RijdierUiterlijk", "");
            ListTag hd = t.getListOrEmpty("Huisdieren");
            for (int i = 0; i < hd.size(); i++) hd.getString(i).ifPresent(h.huisdieren::add);
            h.betaald = t.getLongOr("Betaald", 0L);
            return h;
        }
    }

    /** Aantal wijken. */
    public int wijken;
    /** Sleutel (`wijk * 24 + slot`) → huis. */
    public final Map<Integer, Huis> huizen = new HashMap<>();
    /** Speler → z'n kavel-sleutel (één huis per speler). */
    public final Map<UUID, Integer> huisVan = new HashMap<>();
    /** Per speler bewaarde terug-gegevens. */
    public final Map<UUID, CompoundTag> terug = new HashMap<>();
    /** Per speler een tijdstip. */
    public final Map<UUID, Long> thuisUit = new HashMap<>();
    /** Het postvak: bewaarde items per speler. */
    public final Map<UUID, ListTag> postvak = new HashMap<>();

    public static HuizenData get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    @Nullable
    public Huis huis(int sleutel) { return huizen.get(sleutel); }

    @Nullable
    public Integer sleutelVan(UUID speler) { return huisVan.get(speler); }

    @Nullable
    public Huis huisVan(UUID speler) {
        Integer k = huisVan.get(speler);
        // Two lookups: null when the player has no plot key, or when that key has no house.
        return k == null ? null : huizen.get(k);
    }

    /** Is deze kavel vrij? */
    public boolean vrij(int sleutel) { return !huizen.containsKey(sleutel); }

    /** Eerste vrije kavel over alle wijken, of -1. */
    public int eersteVrije() {
        // Walks wijk by wijk and slot by slot, so the lowest key wins; e.g. with wijk 0 full and
        // slot 3 of wijk 1 free, the result is 1 * 24 + 3 = 27. With wijken at 0 the loop does
        // nothing and -1 is returned.
        for (int w = 0; w < wijken; w++)
            for (int i = 0; i < KAVELS; i++) if (vrij(w * KAVELS + i)) return w * KAVELS + i;
        return -1;
    }

    /** De wijk van de eerste vrije kavel; is alles bezet, dan de eerstvolgende nieuwe wijk. */
    public int wijkMetPlek() {
        int k = eersteVrije();
        // No free plot gives wijken itself, the index a new wijk would get (it is not created
        // here); otherwise e.g. key 27 gives floorDiv(27, 24) = 1.
        return k < 0 ? wijken : Math.floorDiv(k, KAVELS);
    }

    /** Hoeveel kavels er in een wijk al bezet zijn. */
    public int bezet(int wijk) {
        int n = 0;
        // Counts taken slots of the given wijk, a result from 0 to 24.
        for (int i = 0; i < KAVELS; i++) if (!vrij(wijk * KAVELS + i)) n++;
        return n;
    }

    /**
     * Refuses, with no change, when the plot is taken or the player already owns a house, which
     * keeps one house per player; the key is not checked against wijken.
     */
    public boolean claim(int sleutel, UUID speler, String naam, HuisSoort s, int variant, long betaald) {
        if (!vrij(sleutel) || huisVan.containsKey(speler)) return false;
        Huis h = new Huis();
        h.eigenaar = speler;
        h.naam = naam;
        h.soort = s;
        h.variant = variant;
        h.betaald = betaald;
        huizen.put(sleutel, h);
        huisVan.put(speler, sleutel);
        setDirty();
        return true;
    }

    public void geefOp(int sleutel) {
        // Removes the house and its owner's reverse entry together; an empty plot still marks the
        // data dirty.
        Huis h = huizen.remove(sleutel);
        if (h != null) huisVan.remove(h.eigenaar);
        setDirty();
    }

    /** De huizen waar deze speler vriend is. */
    public List<Integer> vriendVan(UUID speler) {
        List<Integer> l = new ArrayList<>();
        huizen.forEach((k, h) -> { if (h.vrienden.containsKey(speler)) l.add(k); });
        // HashMap iteration order is unspecified, so the keys are sorted to return them in
        // ascending order.
        l.sort(Integer::compare);
        return l;
    }

    /** Een item in het postvak van een speler leggen. */
    public void bewaarVoorPost(UUID speler, CompoundTag item) {
        // Creates the player's list on the first item and appends after that.
        postvak.computeIfAbsent(speler, x -> new ListTag()).add(item);
        setDirty();
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Wijken", wijken);
        ListTag hz = new ListTag();
        huizen.forEach((k, h) -> {
            CompoundTag c = h.save();
            // The plot key is stored inside the house tag so load can put it back under the same
            // key.
            c.putInt("Kavel", k);
            hz.add(c);
        });
        t.put("Huizen", hz);
        ListTag tr = new ListTag();
        terug.forEach((id, c) -> {
            // Copies the stored tag so adding the Speler field does not change the tag kept in
            // memory.
            CompoundTag x = c.copy();
            x.store("Speler", UUIDUtil.CODEC, id);
            tr.add(x);
        });
        t.put("Terug", tr);
        ListTag tu = new ListTag();
        thuisUit.forEach((id, n) -> {
            CompoundTag x = new CompoundTag();
            x.store("Speler", UUIDUtil.CODEC, id);
            x.put("Tijd", LongTag.valueOf(n));
            tu.add(x);
        });
        t.put("ThuisUit", tu);
        ListTag pv = new ListTag();
        postvak.forEach((id, l) -> {
            CompoundTag x = new CompoundTag();
            x.store("Speler", UUIDUtil.CODEC, id);
            x.put("Items", l.copy());
            pv.add(x);
        });
        t.put("Postvak", pv);
        return t;
    }

    public static HuizenData load(CompoundTag t) {
        HuizenData d = new HuizenData();
        // Starts from the saved count; the loop below can still raise it.
        d.wijken = t.getIntOr("Wijken", 0);
        ListTag hz = t.getListOrEmpty("Huizen");
        Set<UUID> gezien = new HashSet<>();
        for (int i = 0; i < hz.size(); i++) {
            CompoundTag c = hz.getCompoundOrEmpty(i);
            Huis h = Huis.load(c);
            int k = c.getIntOr("Kavel", -1);
            // Thanks to short-circuiting, an owner is only marked as seen for a valid entry, so
            // the first valid house per owner is kept and later ones are dropped.
            if (h == null || k < 0 || !gezien.add(h.eigenaar)) continue; // ongeldig of eigenaar al gezien
            d.huizen.put(k, h);
            d.huisVan.put(h.eigenaar, k);
            // Grows wijken to hold the plot, e.g. key 27 needs 27 / 24 + 1 = 2 wijken.
            d.wijken = Math.max(d.wijken, k / KAVELS + 1);
        }
        ListTag tr = t.getListOrEmpty("Terug");
        for (int i = 0; i < tr.size(); i++) {
            CompoundTag c = tr.getCompoundOrEmpty(i);
            c.read("Speler", UUIDUtil.CODEC).ifPresent(id -> {
                CompoundTag x = c.copy();
                // Strips the Speler field added by save so the stored tag has the same shape as
                // before saving.
                x.remove("Speler");
                d.terug.put(id, x);
            });
        }
        ListTag tu = t.getListOrEmpty("ThuisUit");
        for (int i = 0; i < tu.size(); i++) {
            CompoundTag c = tu.getCompoundOrEmpty(i);
            // A missing Tijd loads as 0.
            c.read("Speler", UUIDUtil.CODEC).ifPresent(id -> d.thuisUit.put(id, c.getLongOr("Tijd", 0L)));
        }
        ListTag pv = t.getListOrEmpty("Postvak");
        for (int i = 0; i < pv.size(); i++) {
            CompoundTag c = pv.getCompoundOrEmpty(i);
            c.read("Speler", UUIDUtil.CODEC)
                    .ifPresent(id -> d.postvak.put(id, c.getListOrEmpty("Items").copy()));
        }
        return d;
    }
}

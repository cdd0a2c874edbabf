/*
 * Keeps one guild's state in public mutable fields and converts it to and from an NBT CompoundTag
 * through save and load. The shared vault is read lazily: load only keeps the raw "Bank" list, and
 * the first bank(reg) call builds BANK_TABS containers of BANK_VAKKEN slots from it and remembers
 * the registries it used. Entries that cannot be placed are set aside in onleesbaar. save writes
 * the parsed vault when it is available, or else copies the raw list back, and in both cases
 * appends the set-aside entries so none are lost over a save.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.opslag.Vak;

/**
 * Een gilde: naam, korte tag, het wapen als banier, en de leden met hun rang.
 * Geïdentificeerd door een vast id, zodat de naam kan wijzigen.
 */
public final class Bond {
    /** Tabs van de gedeelde gildenkluis. */
    public static final int BANK_TABS = 5;
    /** Vakken per tab. */
    public static final int BANK_VAKKEN = 45;

    /**
     * A member record. The constructor starts gezien at sinds, but load then overwrites it with
     * the stored value, or 0 when it is missing.
     */
    public static final class Lid {
        public String naam, karakter;
        public Rang rang;
        public long sinds;
        public long bijdrage;
        public long gezien;
        public long dagXp;
        public long dag;

        Lid(String naam, String karakter, Rang rang, long sinds) {
            this.naam = naam; this.karakter = karakter; this.rang = rang; this.sinds = sinds;
            this.gezien = sinds;
        }
    }

    /** Een wapen-laag: patroonnaam plus kleur. */
    public record Laag(String patroon, DyeColor kleur) {}

    /**
     * Written as "Id"; load falls back to 0 when it is missing.
     */
    public final int id;
    public String naam;           // weergavenaam, mag wijzigen (i.t.t. het id)
    public String tag;            // korte tag
    public long gemaakt;
    public DyeColor basis = DyeColor.PINK;     // basiskleur
    public final List<Laag> lagen = new ArrayList<>();
    public boolean werft = true;              // werft de bond leden?
    public boolean vrij = false;              // open voor iedereen
    public String werfTekst = "";        // wervingstekst
    public int minLevel = 1;            // minimumniveau
    /**
     * Keyed by member key, stored as "K". save writes the members in map order and load re-inserts
     * them in list order, so the order survives a round trip, and leider depends on it.
     */
    public final Map<String, Lid> leden = new LinkedHashMap<>();    // sleutel -> lid
    public final Map<String, String> aanvragen = new LinkedHashMap<>(); // sleutel -> naam
    // Uitbouw: ervaring, de kavel en het kasteel erop.
    public long xp, kas;
    /**
     * -1 means no plot; load uses the same default.
     */
    public int kavel = -1;
    public int kasteel = 0;
    public int gebouwd = 0;
    public final Map<String, Integer> depot = new LinkedHashMap<>();
    public final Map<String, Long> trofeeen = new LinkedHashMap<>();
    /**
     * -1 until a guild week is set; load also defaults to -1.
     */
    public long week = -1;                       // huidige gildeweek
    public final List<String> taken = new ArrayList<>();   // de opdrachten van de week
    /**
     * Fixed length 3, one slot per weekly task, kept in step with taakKlaar; load copies at most
     * three stored values and leaves missing ones at 0 or false.
     */
    public final long[] voortgang = new long[3];
    public final boolean[] taakKlaar = new boolean[3];
    /**
     * De gedeelde kluis als ruwe data; pas bij de eerste opvraag met registries
     * ingelezen.
     */
    @Nullable private ListTag bankRuw = new ListTag();
    /**
     * bank stays null until the first bank() call, and bankRuw becomes null at that moment, so
     * exactly one of the two holds the vault afterwards.
     */
    @Nullable private List<Vak> bank;
    /** De registries waarmee de kluis is ingelezen. */
    @Nullable private HolderLookup.Provider bankReg;
    /** Items die niet ingelezen konden worden; ze worden bij opslaan ongewijzigd teruggeschreven. */
    private final ListTag onleesbaar = new ListTag();

    /**
     * Sets only identity and names; every other field keeps its default until load or callers fill
     * it.
     */
    public Bond(int id, String naam, String tag) {
        this.id = id;
        this.naam = naam;
        this.tag = tag;
    }

    @Nullable public Lid lid(String sleutel) { return leden.get(sleutel); }

    /**
     * Returns the key of the first LEIDER in member order, or null when there is none, for example
     * in a guild with no members.
     */
    @Nullable
    public String leider() {
        for (Map.Entry<String, Lid> e : leden.entrySet()) {
            if (e.getValue().rang == Rang.LEIDER) return e.getKey();
        }
        return null;
    }

    /**
     * Derived from xp on each call, so changing xp changes the level immediately.
     */
    public int level() { return BondXp.levelVan(xp); }

    /**
     * De gedeelde kluis van deze gilde; bij de eerste aanroep uit de ruwe data
     * ingelezen.
     */
    public List<Vak> bank(HolderLookup.Provider reg) {
        // Once the vault is parsed, later calls return the same list and ignore the reg they are
        // given.
        if (bank == null) {
            List<Vak> l = new ArrayList<>();
            for (int t = 0; t < BANK_TABS; t++) l.add(new Vak(BANK_VAKKEN));
            if (bankRuw != null) {
                for (int i = 0; i < bankRuw.size(); i++) {
                    CompoundTag c = bankRuw.getCompoundOrEmpty(i);
                    int t = c.getIntOr("Tab", 0), s = c.getIntOr("Vak", 0);
                    ItemStack st = EcoUtil.stack(reg, c.getCompoundOrEmpty("Item"));
                    // An entry is set aside when its item reads as empty, its tab or slot is out
                    // of range, or its slot is already taken. For example, with two entries at Tab
                    // 1, Vak 3, the first is placed and the second goes to onleesbaar.
                    if (st.isEmpty() || t < 0 || t >= BANK_TABS || s < 0 || s >= BANK_VAKKEN
                            || !l.get(t).getItem(s).isEmpty()) {
                        // Stored as a copy, so it is written back exactly as it was read.
                        onleesbaar.add(c.copy());
                        continue;
                    }
                    l.get(t).setItem(s, st);
                }
            }
            // From here on save serializes this list instead of the raw data.
            bank = l;
            bankReg = reg;
            bankRuw = null;
        }
        return bank;
    }

    /** Is de gedeelde kluis al ingelezen? */
    public boolean bankGeladen() { return bank != null; }

    /** Zit er in de hele gedeelde kluis geen enkel item meer? */
    public boolean bankLeeg(HolderLookup.Provider reg) {
        // Forces the vault to be parsed, so calling this also fills onleesbaar.
        List<Vak> kluis = bank(reg);
        // Set-aside entries count as contents, so a vault that holds only unreadable items is not
        // empty.
        if (!onleesbaar.isEmpty()) return false;
        for (Vak v : kluis) if (!v.isEmpty()) return false;
        return true;
    }

    // ----- opslag -----------------------------------------------------------------

    CompoundTag save(@Nullable HolderLookup.Provider reg) {
        // reg may be null; the vault then falls back to the registries it was parsed with.
        CompoundTag t = new CompoundTag();
        t.putInt("Id", id);
        t.putString("Naam", naam);
        t.putString("Tag", tag);
        t.putLong("Gemaakt", gemaakt);
        t.putString("Basis", basis.getName());
        ListTag lg = new ListTag();
        for (Laag l : lagen) {
            CompoundTag c = new CompoundTag();
            c.putString("P", l.patroon());
            c.putString("K", l.kleur().getName());
            lg.add(c);
        }
        t.put("Lagen", lg);
        t.putBoolean("Werft", werft);
        t.putBoolean("Vrij", vrij);
        t.putString("WerfTekst", werfTekst);
        t.putInt("MinLevel", minLevel);
        ListTag ld = new ListTag();
        leden.forEach((k, l) -> {
            CompoundTag c = new CompoundTag();
            c.putString("K", k);
            c.putString("Naam", l.naam);
            c.putString("Kar", l.karakter);
            // Stores the rank's id; load maps it back through Rang.van, with "rekruut" as the
            // default.
            c.putString("Rang", l.rang.id);
            c.putLong("Sinds", l.sinds);
            c.putLong("Bijdrage", l.bijdrage);
            c.putLong("Gezien", l.gezien);
            c.putLong("DagXp", l.dagXp);
            c.putLong("Dag", l.dag);
            ld.add(c);
        });
        t.put("Leden", ld);
        CompoundTag aa = new CompoundTag();
        // Applications are written as one compound that maps each key to a name.
        aanvragen.forEach(aa::putString);
        t.put("Aanvragen", aa);
        t.putLong("Xp", xp);
        t.putInt("Kavel", kavel);
        t.putInt("Kasteel", kasteel);
        t.putInt("Gebouwd", gebouwd);
        t.putLong("Kas", kas);
        CompoundTag dp = new CompoundTag();
        depot.forEach(dp::putInt);
        t.put("Depot", dp);
        ListTag tr = new ListTag();
        trofeeen.forEach((k, v) -> {
            CompoundTag c = new CompoundTag();
            c.putString("B", k);
            c.putLong("T", v);
            tr.add(c);
        });
        t.put("Trofeeen", tr);
        t.putLong("Week", week);
        // An empty task list is written as "", which load treats as no tasks.
        t.putString("Taken", String.join(",", taken));
        t.putLongArray("Voortgang", voortgang.clone());
        // Each flag becomes one byte, 1 or 0; load treats any nonzero byte as true.
        t.putByteArray("Klaar",
                new byte[] {(byte) (taakKlaar[0] ? 1 : 0), (byte) (taakKlaar[1] ? 1 : 0),
                        (byte) (taakKlaar[2] ? 1 : 0)});
        ListTag b;
        // The vault is serialized only when it has been parsed and registries are known.
        HolderLookup.Provider r = reg != null ? reg : bankReg;
        // Only non-empty slots are written, each with its Tab and Vak position, matching what
        // bank() reads back.
        if (bank != null && r != null) {
            b = new ListTag();
            for (int ti = 0; ti < bank.size(); ti++) {
                Vak v = bank.get(ti);
                for (int s = 0; s < v.getContainerSize(); s++) {
                    ItemStack st = v.getItem(s);
                    if (st.isEmpty()) continue;
                    CompoundTag c = new CompoundTag();
                    c.putInt("Tab", ti);
                    c.putInt("Vak", s);
                    c.put("Item", EcoUtil.tag(r, st));
                    b.add(c);
                }
            }
        } else {
            // Niet ingelezen (of geen registries): de ruwe data ongewijzigd terugschrijven.
            b = bankRuw == null ? new ListTag() : bankRuw.copy();
        }
        // Set-aside entries are appended in both branches, so the next load sees them in the raw
        // list and bank() tries to place them again.
        for (int i = 0; i < onleesbaar.size(); i++) b.add(onleesbaar.getCompoundOrEmpty(i).copy());
        t.put("Bank", b);
        return t;
    }

    /**
     * Missing keys get defaults; the vault stays raw until bank() is called with registries.
     */
    static Bond load(CompoundTag t) {
        Bond b = new Bond(t.getIntOr("Id", 0), t.getStringOr("Naam", "?"),
                t.getStringOr("Tag", "?"));
        b.gemaakt = t.getLongOr("Gemaakt", 0);
        b.basis = kleur(t.getStringOr("Basis", "pink"));
        ListTag lg = t.getListOrEmpty("Lagen");
        for (int i = 0; i < lg.size(); i++) {
            CompoundTag c = lg.getCompoundOrEmpty(i);
            // A layer without data falls back to the "border" pattern in white.
            b.lagen.add(new Laag(c.getStringOr("P", "border"), kleur(c.getStringOr("K", "white"))));
        }
        b.werft = t.getBooleanOr("Werft", true);
        b.vrij = t.getBooleanOr("Vrij", false);
        b.werfTekst = t.getStringOr("WerfTekst", "");
        b.minLevel = t.getIntOr("MinLevel", 1);
        ListTag ld = t.getListOrEmpty("Leden");
        for (int i = 0; i < ld.size(); i++) {
            CompoundTag c = ld.getCompoundOrEmpty(i);
            Lid l = new Lid(c.getStringOr("Naam", "?"), c.getStringOr("Kar", ""),
                    Rang.van(c.getStringOr("Rang", "rekruut")), c.getLongOr("Sinds", 0));
            l.bijdrage = c.getLongOr("Bijdrage", 0);
            l.gezien = c.getLongOr("Gezien", 0);
            l.dagXp = c.getLongOr("DagXp", 0);
            l.dag = c.getLongOr("Dag", 0);
            // If two stored members share a "K", the later one replaces the earlier in the map.
            b.leden.put(c.getStringOr("K", "?"), l);
        }
        CompoundTag aa = t.getCompoundOrEmpty("Aanvragen");
        for (String k : aa.keySet()) b.aanvragen.put(k, aa.getStringOr(k, "?"));
        b.xp = t.getLongOr("Xp", 0);
        b.kavel = t.getIntOr("Kavel", -1);
        b.kasteel = t.getIntOr("Kasteel", 0);
        b.gebouwd = t.getIntOr("Gebouwd", 0);
        b.kas = t.getLongOr("Kas", 0);
        CompoundTag dp = t.getCompoundOrEmpty("Depot");
        for (String k : dp.keySet()) b.depot.put(k, dp.getIntOr(k, 0));
        ListTag tr = t.getListOrEmpty("Trofeeen");
        for (int i = 0; i < tr.size(); i++) {
            CompoundTag c = tr.getCompoundOrEmpty(i);
            b.trofeeen.put(c.getStringOr("B", "?"), c.getLongOr("T", 0));
        }
        b.week = t.getLongOr("Week", -1);
        String taken = t.getStringOr("Taken", "");
        // Splits on commas, so "a,b" gives the two tasks "a" and "b".
        if (!taken.isEmpty()) b.taken.addAll(List.of(taken.split(",")));
        long[] v = t.getLongArray("Voortgang").orElse(new long[3]);
        for (int i = 0; i < 3 && i < v.length; i++) b.voortgang[i] = v[i];
        byte[] k = t.getByteArray("Klaar").orElse(new byte[3]);
        for (int i = 0; i < 3 && i < k.length; i++) b.taakKlaar[i] = k[i] != 0;
        // Copied so that the Bond does not share the list with the source tag.
        b.bankRuw = t.getListOrEmpty("Bank").copy();
        return b;
    }

    /**
     * Matches the name as given, without lowercasing; an unknown name gives PINK.
     */
    static DyeColor kleur(String naam) {
        DyeColor c = DyeColor.byName(naam, null);
        return c == null ? DyeColor.PINK : c;
    }
}

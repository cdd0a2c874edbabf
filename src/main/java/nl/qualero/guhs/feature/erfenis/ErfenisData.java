package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

import nl.qualero.guhs.feature.erfenis.kaart.KaartLeven;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De erfenis-wereldstaat: alle bases op het raster en hun cellen, de terug-plekken
 * van spelers en de momenten die nog ingehaald moeten worden.
 */
public final class ErfenisData extends SavedData {

    /** De plek waar een speler naar terug kan. */
    public record Terug(String dim, double x, double y, double z, float yaw, float pitch) {}

    static final SavedDataType<ErfenisData> TYPE = GuhSavedData.tagType(
            "erfenis", ErfenisData::new, ErfenisData::load, ErfenisData::save);

    /**
     * Insertion order is kept, so alleBases() and the saved Bases list follow creation or load
     * order.
     */
    private final Map<UUID, Base> bases = new LinkedHashMap<>();
    /**
     * This is the reverse index cell key → base id. It must stay in step with bases: adds go
     * through voegToe, removals through verwijder, and load fills both.
     */
    private final Map<Long, UUID> cellen = new HashMap<>();
    private final Map<UUID, Terug> terug = new HashMap<>();
    /**
     * The counter only grows and is saved, so vrijeCel never revisits a spiral index. A cell freed
     * by verwijder behind the counter is not handed out again by this path.
     */
    private int volgendeSpiraal;
    /** Snel-stand; wordt meebewaard. */
    public boolean snel;
    /** Dev-instelling, wordt meebewaard. */
    public int devVk;

    /** Momenten per speler die later ingehaald worden. */
    private final Map<UUID, List<String>> momenten = new HashMap<>();

    /** De Erfeniswereld van deze server. */
    public static ErfenisData get(MinecraftServer server) {
        // Stored on the overworld, so there is one shared state per server.
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_erfenis");
    }

    // ---- Bases & cellen ----

    /** Alle plots op de kaart. */
    public Collection<Base> alleBases() { return Collections.unmodifiableCollection(bases.values()); }

    /** De base met dit id, of null. */
    @Nullable
    public Base van(UUID baseId) { return bases.get(baseId); }

    /** De base die op deze cel staat, of null. */
    @Nullable
    public Base opCel(int cx, int cz) {
        UUID id = cellen.get(Plot.sleutel(cx, cz));
        return id == null ? null : bases.get(id);
    }

    /**
     * De base van een speler; wordt aangemaakt als die er nog niet is. Een gewijzigde
     * spelernaam wordt bijgewerkt.
     */
    public Base vanSpeler(UUID speler, String naam, long nu) {
        // Player bases are looked up by the player UUID, so a player's base id must equal that
        // UUID.
        Base b = bases.get(speler);
        if (b == null) {
            int[] c = KaartLeven.spelerPlek(cellen.keySet());
            b = Base.nieuw(speler, naam, c[0], c[1], nu);
            voegToe(b);
        } else if (!b.naam.equals(naam)) {
            b.naam = naam;
            setDirty();
        }
        return b;
    }

    /** Een nieuwe NPC-base op de volgende vrije spiraalcel. */
    public Base maakNpcBase(String naam, int stadhuisLevel, long seed, long nu) {
        int[] c = vrijeCel();
        // The id is derived from the seed and the cell only, so the same seed on the same cell
        // always gives the same UUID.
        Base b = Base.npc(new UUID(seed ^ 0x6775686572666e73L, ((long) c[0] << 32) ^ c[1]),
                naam, c[0], c[1], stadhuisLevel, seed, nu);
        voegToe(b);
        return b;
    }

    /**
     * Maak de NPC-base met dit id op cel (cx, cz) aan, of werk haar naam en plan bij.
     * Null als de cel al bezet is, of als de bestaande base geen NPC is of elders staat.
     */
    @Nullable
    public Base npcBase(UUID id, String naam, int cx, int cz, List<Base.Plan> plan, long nu) {
        Base b = bases.get(id);
        if (b == null) {
            if (cellen.containsKey(Plot.sleutel(cx, cz))) return null; // cel ingenomen
            b = Base.npc(id, naam, cx, cz, plan, 0, nu);
            b.guhlden = b.guhldenCap() / 2; // begint met de helft van het plafond
            voegToe(b);
            return b;
        }
        // An existing id that is a player base, or an NPC on another cell, is left untouched and
        // gives null.
        if (b.npc && b.cx == cx && b.cz == cz) {
            b.naam = naam;
            b.vervangPlan(plan, nu);
            setDirty();
            return b;
        }
        return null;
    }

    /** Bezette cellen. */
    public Set<Long> bezetteCellen() { return Collections.unmodifiableSet(cellen.keySet()); }

    /** Markeer de base als veranderd; wordt ze bezocht, dan meteen stempelen en kijkers syncen. */
    public void veranderd(MinecraftServer server, Base b) {
        // The flag is set even when nobody is visiting; stamping happens right away only for a
        // visited base.
        b.moetStempelen = true;
        setDirty();
        if (nl.qualero.guhs.feature.erfenis.Erfenis.bezocht(server, b)) {
            nl.qualero.guhs.feature.erfenis.Erfenis.stempel(server, b);
            // Kijkers zien de wijziging meteen.
            nl.qualero.guhs.feature.erfenis.Erfenis.syncKijkers(server, b);
        }
    }

    /**
     * Verwijder een NPC-base en maak haar cel vrij. Spelerbases blijven staan;
     * geeft terug of er iets verwijderd is.
     */
    public boolean verwijder(UUID id) {
        Base b = bases.get(id);
        // Player bases are never removed here; an unknown id also returns false.
        if (b == null || !b.npc) return false;
        bases.remove(id);
        cellen.remove(Plot.sleutel(b.cx, b.cz));
        setDirty();
        return true;
    }

    private void voegToe(Base b) {
        bases.put(b.id, b);
        cellen.put(Plot.sleutel(b.cx, b.cz), b.id);
        setDirty();
    }

    private int[] vrijeCel() {
        int[] c;
        // Cells already taken, by player bases or by NPC bases placed on explicit cells, are
        // skipped. The counter still advances past each skipped index.
        do { c = Plot.spiraal(volgendeSpiraal++); } while (cellen.containsKey(Plot.sleutel(c[0], c[1])));
        // Marked dirty because the counter moved, even though the caller adds the base afterwards.
        setDirty();
        return c;
    }

    // ---- Inhaal-momenten ----

    /** Bewaar een moment om later in te halen. */
    void bewaarMoment(UUID speler, String moment) {
        momenten.computeIfAbsent(speler, k -> new ArrayList<>()).add(moment);
        setDirty();
    }

    /** Haal alle bewaarde momenten van een speler op en wis ze. */
    List<String> haalMomenten(UUID speler) {
        // Removing and returning in one step hands the list to the caller and clears it.
        List<String> l = momenten.remove(speler);
        if (l != null) setDirty();
        // With no moments the result is an immutable empty list, so callers must not add to it.
        return l == null ? List.of() : l;
    }

    // ---- Terug-plek ----

    /** Waar de speler eerder stond, of null. */
    @Nullable
    public Terug terug(UUID speler) { return terug.get(speler); }

    /** Onthoud of wis de terug-plek van een speler. */
    public void zetTerug(UUID speler, @Nullable Terug t) {
        if (t == null) terug.remove(speler); else terug.put(speler, t);
        setDirty();
    }

    // ---- NBT ----

    private static ErfenisData load(CompoundTag t) {
        ErfenisData d = new ErfenisData();
        d.volgendeSpiraal = t.getIntOr("VolgendeSpiraal", 0);
        d.snel = t.getBooleanOr("Snel", false);
        d.devVk = t.getIntOr("DevVk", 0);
        CompoundTag mt = t.getCompoundOrEmpty("Momenten");
        for (String k : mt.keySet()) {
            try {
                // Keys that are not UUIDs are skipped; list entries without a string value are
                // dropped.
                UUID u = UUID.fromString(k);
                List<String> l = new ArrayList<>();
                for (Tag e : mt.getListOrEmpty(k)) e.asString().ifPresent(l::add);
                d.momenten.put(u, l);
            } catch (IllegalArgumentException ignore) {
                // kapot sleuteltje: overslaan
            }
        }
        // Entries that are not compounds, or for which Base.load gives null, are dropped. If two
        // bases share a cell, the later one wins in cellen.
        for (Tag e : t.getListOrEmpty("Bases")) {
            if (e instanceof CompoundTag c) {
                Base b = Base.load(c);
                if (b != null) {
                    d.bases.put(b.id, b);
                    d.cellen.put(Plot.sleutel(b.cx, b.cz), b.id);
                }
            }
        }
        for (Tag e : t.getListOrEmpty("Terug")) {
            if (e instanceof net.minecraft.nbt.CompoundTag c) {
                // Entries without a readable Speler UUID are skipped; missing fields fall back to
                // the overworld at Y 80.
                c.read("Speler", net.minecraft.core.UUIDUtil.CODEC).ifPresent(id -> d.terug.put(id,
                        new Terug(c.getStringOr("Dim", "minecraft:overworld"),
                                c.getDoubleOr("X", 0), c.getDoubleOr("Y", 80), c.getDoubleOr("Z", 0),
                                c.getFloatOr("Yaw", 0), c.getFloatOr("Pitch", 0))));
            }
        }
        return d;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("VolgendeSpiraal", volgendeSpiraal);
        t.putBoolean("Snel", snel);
        t.putInt("DevVk", devVk);
        CompoundTag mt = new CompoundTag();
        momenten.forEach((u, l) -> {
            net.minecraft.nbt.ListTag lt = new net.minecraft.nbt.ListTag();
            l.forEach(m -> lt.add(net.minecraft.nbt.StringTag.valueOf(m)));
            mt.put(u.toString(), lt);
        });
        t.put("Momenten", mt);
        ListTag lijst = new ListTag();
        for (Base b : bases.values()) lijst.add(b.save());
        t.put("Bases", lijst);
        ListTag tl = new ListTag();
        for (Map.Entry<UUID, Terug> e : terug.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.store("Speler", net.minecraft.core.UUIDUtil.CODEC, e.getKey());
            Terug r = e.getValue();
            c.putString("Dim", r.dim()); c.putDouble("X", r.x()); c.putDouble("Y", r.y()); c.putDouble("Z", r.z());
            c.putFloat("Yaw", r.yaw()); c.putFloat("Pitch", r.pitch());
            tl.add(c);
        }
        t.put("Terug", tl);
        return t;
    }
}

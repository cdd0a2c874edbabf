package nl.qualero.guhs.feature.vadsrijk.web;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Opgeslagen web-gegevens per speler, plus de lijst van spelers die niet op de
 * openbare kaart willen.
 */
public final class WebStats extends SavedData {

    static final SavedDataType<WebStats> TYPE =
            GuhSavedData.tagType("vadsrijk_web", WebStats::new, WebStats::load, WebStats::save);

    /** UUID -> gegevens van de speler (o.a. naam, bazen, eerste_50). */
    final Map<UUID, CompoundTag> spelers = new LinkedHashMap<>();

    /** Spelers die zich van de kaart hebben gehaald. */
    final Set<UUID> verborgen = new LinkedHashSet<>();

    /** Wil deze speler niet op de kaart (`/kaart verberg`)? */
    public boolean verborgen(UUID id) { return verborgen.contains(id); }

    public void zetVerborgen(UUID id, boolean v) {
        // The data is marked dirty only on a real change, so repeating the same command triggers
        // no save.
        if (v ? verborgen.add(id) : verborgen.remove(id)) setDirty();
    }

    public static WebStats get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vadsrijk_web");
    }

    /**
     * Vervangt de gegevens van één speler. Een eerder bewaarde eerste_50 blijft staan,
     * en per baas blijft de hoogste telling bewaard.
     */
    public void zet(UUID id, CompoundTag nieuw) {
        CompoundTag oud = spelers.get(id);
        if (oud != null) {
            // A stored eerste_50 above 0 always overrides the new value. A value of 0 or less
            // counts as absent.
            long eerste = oud.getLongOr("eerste_50", 0L);
            if (eerste > 0L) nieuw.putLong("eerste_50", eerste);
            // Bosses are merged by the higher count, and bosses only in the old tag are kept. Old
            // {x:3} with new {x:2, y:1} gives {x:3, y:1}.
            CompoundTag bazen = oud.getCompoundOrEmpty("bazen").copy();
            nieuw.getCompoundOrEmpty("bazen").keySet().forEach(k -> bazen.putInt(k,
                    Math.max(bazen.getIntOr(k, 0), nieuw.getCompoundOrEmpty("bazen").getIntOr(k, 0))));
            nieuw.put("bazen", bazen);
        }
        // The caller's tag itself is stored and modified in place, not a copy.
        spelers.put(id, nieuw);
        setDirty();
    }

    /** Baas-arena-overwinning boekt voor de speler een +1 op die arena. */
    public void baas(UUID id, String naam, String arena) {
        // A new entry holds only the name. An existing name is never updated here.
        CompoundTag t = spelers.computeIfAbsent(id, k -> {
            CompoundTag n = new CompoundTag();
            n.putString("naam", naam);
            return n;
        });
        CompoundTag b = t.getCompoundOrEmpty("bazen");
        b.putInt(arena, b.getIntOr(arena, 0) + 1);
        // The tag is put back because getCompoundOrEmpty can hand back a fresh tag when "bazen" is
        // missing.
        t.put("bazen", b);
        setDirty();
    }

    private static WebStats load(CompoundTag t) {
        WebStats w = new WebStats();
        // Entries that are not valid UUIDs are dropped silently.
        for (Tag v : t.getListOrEmpty("_verborgen")) v.asString().ifPresent(s -> {
            try { w.verborgen.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
        });
        // Only keys that parse as a UUID become players. "_verborgen" and any other key are
        // skipped.
        for (String k : t.keySet()) {
            try {
                w.spelers.put(UUID.fromString(k), t.getCompoundOrEmpty(k));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return w;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        spelers.forEach((k, v) -> t.put(k.toString(), v));
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        verborgen.forEach(u -> l.add(net.minecraft.nbt.StringTag.valueOf(u.toString())));
        t.put("_verborgen", l);
        return t;
    }
}

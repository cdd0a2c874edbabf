package nl.qualero.guhs.feature.guhwinter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De server-brede kerntoestand van Guhwinter: de nep-datum, welke momenten al gevuurd zijn,
 * welke fase elke speler al zag, en de opslagsecties van de facets.
 */
public final class GuhwinterData extends SavedData {

    /**
     * Stored under the key "guhwinter"; facet types made by type() get "guhwinter_<naam>", so they
     * never share this key.
     */
    public static final SavedDataType<GuhwinterData> TYPE = GuhSavedData.tagType("guhwinter",
            GuhwinterData::new, GuhwinterData::load, GuhwinterData::save);

    /** Null = de echte klok; anders de verschuiving van de nep-datum. */
    @Nullable
    Long verschuiving;

    /** Momentids die al gevuurd zijn — voor de catch-up na een downtime. */
    final Set<String> gevuurd = new LinkedHashSet<>();

    /** De laatste fase die elke speler al zag. */
    final Map<UUID, Integer> gezien = new HashMap<>();

    /** Per-facet opslag, gesleuteld op de naam van de sectie. */
    final CompoundTag secties = new CompoundTag();

    public static GuhwinterData get(MinecraftServer server) {
        // Always the overworld's storage, so there is a single instance per server, whichever
        // level the caller is in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Het opslaggedeelte van een facet. Het wordt aangemaakt bij de eerste opvraging.
     */
    public static CompoundTag sectie(MinecraftServer server, String naam) {
        GuhwinterData d = get(server);
        // A key that holds some other kind of tag is overwritten by a fresh compound. Only
        // creation marks dirty: callers that change the returned tag must call opslaan themselves.
        if (d.secties.get(naam) instanceof CompoundTag t) {
            return t;
        }
        CompoundTag t = new CompoundTag();
        d.secties.put(naam, t);
        d.setDirty();
        return t;
    }

    /**
     * Markeert de kerntoestand als gewijzigd, zodat hij opgeslagen wordt.
     */
    public static void opslaan(MinecraftServer server) {
        get(server).setDirty();
    }

    /**
     * Een eigen tagvormig opslagtype voor een facet, opgeslagen als {@code guhwinter_<naam>}.
     */
    public static <T extends SavedData> SavedDataType<T> type(String naam, Supplier<T> nieuw,
                                                              Function<CompoundTag, T> laad,
                                                              Function<T, CompoundTag> bewaar) {
        return GuhSavedData.tagType("guhwinter_" + naam, nieuw, laad, bewaar);
    }

    /** De laatste fase die deze speler zag, of -1 als nog niet. */
    public int gezien(UUID speler) {
        // -1 sits below every ordinal, so an unseen player's first phase, even VOOR, is always
        // recorded.
        return gezien.getOrDefault(speler, -1);
    }

    /** Noteert dat {@code speler} {@code fase} zag. */
    public void zetGezien(UUID speler, GuhwinterFase fase) {
        // Only moves forward: an equal or earlier phase is ignored, and nothing is marked dirty
        // unless the value really changed.
        if (gezien(speler) < fase.ordinal()) {
            gezien.put(speler, fase.ordinal());
            setDirty();
        }
    }

    /** Of het moment al eens gevuurd is. */
    public boolean gevuurd(String id) {
        return gevuurd.contains(id);
    }

    static CompoundTag save(GuhwinterData d) {
        CompoundTag t = new CompoundTag();
        // A missing key means the real clock; load turns it back into null.
        if (d.verschuiving != null) {
            t.putLong("Verschuiving", d.verschuiving);
        }
        ListTag g = new ListTag();
        d.gevuurd.forEach(id -> g.add(StringTag.valueOf(id)));
        t.put("Gevuurd", g);
        CompoundTag z = new CompoundTag();
        d.gezien.forEach((u, f) -> z.putInt(u.toString(), f));
        t.put("Gezien", z);
        t.put("Secties", d.secties.copy());
        return t;
    }

    static GuhwinterData load(CompoundTag t) {
        GuhwinterData d = new GuhwinterData();
        // Absent key gives null, i.e. the real clock again.
        d.verschuiving = t.getLong("Verschuiving").orElse(null);
        for (Tag x : t.getListOrEmpty("Gevuurd")) {
            x.asString().ifPresent(d.gevuurd::add);
        }
        CompoundTag z = t.getCompoundOrEmpty("Gezien");
        for (String k : z.keySet()) {
            try {
                // The key always exists here, so the 0 default (VOOR) applies only when the value
                // is not an int.
                d.gezien.put(UUID.fromString(k), z.getIntOr(k, 0));
            } catch (IllegalArgumentException ignored) {
                // Een kapotte sleutel verliest alleen die ene regel, niet de hele opslag.
            }
        }
        // Merged into the existing tag because secties is final and cannot be replaced.
        d.secties.merge(t.getCompoundOrEmpty("Secties"));
        return d;
    }
}

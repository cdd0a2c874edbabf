/*
 * Stores the server's guest rooms as one saved-data instance tied to the overworld, fetched
 * through GuhSavedData by get. Each room keeps an immutable position and an insertion-ordered set
 * of guest UUIDs. load and save convert these to and from a "Kamers" list of compounds, each
 * holding a packed "Plek" long and a "Gasten" list of strings.
 */
package nl.qualero.guhs.feature.guhkamer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/** De guhkamers van de server: per kamer zijn plek en de guhs die er logeren. */
public final class GuhkamerData extends SavedData {

    /** Eén kamer: waar hij staat en wie er logeert. */
    public static final class Kamer {
        public final BlockPos plek;
        /**
         * A LinkedHashSet keeps guests unique and in the order they were added, which is also the
         * order save writes them.
         */
        public final Set<UUID> gasten = new LinkedHashSet<>();

        public Kamer(BlockPos plek) {
            // immutable() stops a mutable position passed in from moving the room later.
            this.plek = plek.immutable();
        }
    }

    static final SavedDataType<GuhkamerData> TYPE = GuhSavedData.tagType("guhs_guhkamers",
            GuhkamerData::new, GuhkamerData::load, GuhkamerData::save);

    private final List<Kamer> kamers = new ArrayList<>();

    public static GuhkamerData get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_guhkamers");
    }

    public List<Kamer> kamers() {
        // Returns the live list, not a copy, so changes made by callers go straight into what save
        // writes.
        return kamers;
    }

    /** De kamer waarin deze guh logeert, of null. */
    @Nullable
    public Kamer vanGast(UUID guh) {
        // Linear scan: if a UUID appears in several rooms, the first room in list order wins.
        for (Kamer k : kamers) if (k.gasten.contains(guh)) return k;
        return null;
    }

    private static GuhkamerData load(CompoundTag tag) {
        GuhkamerData data = new GuhkamerData();
        // List entries that are not compounds are skipped.
        for (Tag t : tag.getListOrEmpty("Kamers")) {
            if (!(t instanceof CompoundTag c)) continue;
            // A missing Plek reads as 0L, which unpacks to position 0, 0, 0.
            Kamer k = new Kamer(BlockPos.of(c.getLongOr("Plek", 0L)));
            for (Tag g : c.getListOrEmpty("Gasten")) {
                try {
                    k.gasten.add(UUID.fromString(g.asString().orElse("")));
                } catch (IllegalArgumentException e) {
                    // An unreadable guest is left out.
                }
            }
            data.kamers.add(k);
        }
        return data;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag lijst = new ListTag();
        for (Kamer k : kamers) {
            CompoundTag c = new CompoundTag();
            // asLong packs x, y and z into one long, the form that load reads back with
            // BlockPos.of.
            c.putLong("Plek", k.plek.asLong());
            ListTag gasten = new ListTag();
            for (UUID g : k.gasten) gasten.add(StringTag.valueOf(g.toString()));
            c.put("Gasten", gasten);
            lijst.add(c);
        }
        tag.put("Kamers", lijst);
        return tag;
    }
}

/*
 * Keeps one Voortgang per player UUID in SavedData attached to the overworld. On disk that becomes
 * a "Spelers" compound keyed by UUID string. van creates an empty Voortgang on first access, while
 * als only looks one up and can return null. Code that changes a Voortgang must call veranderd
 * afterwards so the data is marked dirty and written out.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/** Sherlock-voortgang per speler, bewaard in de savedata van de overworld. */
public final class SherlockData extends SavedData {
    /**
     * Ties the "erfenis_sherlock" type to the no-arg constructor, load and save, so fresh and
     * loaded data both pass through this class.
     */
    static final SavedDataType<SherlockData> TYPE = GuhSavedData.tagType("erfenis_sherlock",
            SherlockData::new, SherlockData::load, SherlockData::save);

    private final Map<UUID, Voortgang> spelers = new HashMap<>();

    public static SherlockData get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_erfenis_sherlock");
    }

    public static Voortgang van(MinecraftServer server, UUID speler) {
        // Adds an empty Voortgang even when the caller only reads, as the info command does. That
        // addition does not mark the data dirty by itself.
        return get(server).spelers.computeIfAbsent(speler, id -> new Voortgang());
    }

    @Nullable
    public static Voortgang als(MinecraftServer server, UUID speler) {
        // Creates nothing, so lookups for players without progress leave the map unchanged.
        return get(server).spelers.get(speler);
    }

    /** Na elke wijziging aanroepen: markeert de data als gewijzigd. */
    public static void veranderd(MinecraftServer server) {
        get(server).setDirty();
    }

    /** Vergeet iemands voortgang helemaal. */
    public void vergeet(UUID speler) {
        spelers.remove(speler);
        setDirty();
    }

    private static SherlockData load(CompoundTag tag) {
        SherlockData d = new SherlockData();
        CompoundTag lijst = tag.getCompoundOrEmpty("Spelers");
        for (String sleutel : lijst.keySet()) {
            // An IllegalArgumentException from the UUID key or from Voortgang.load skips only that
            // one entry. The rest of the players still load.
            try {
                d.spelers.put(UUID.fromString(sleutel), Voortgang.load(lijst.getCompoundOrEmpty(sleutel)));
            } catch (IllegalArgumentException ignored) {
                // ongeldige UUID-sleutel: dit dossier overslaan
            }
        }
        return d;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag lijst = new CompoundTag();
        // Writes each player under the UUID string key that load parses back.
        spelers.forEach((id, v) -> lijst.put(id.toString(), v.save()));
        tag.put("Spelers", lijst);
        return tag;
    }
}

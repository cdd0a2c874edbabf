package nl.qualero.guhs.feature.safari;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Techniek-opslag van de Safari: wat gebouwd is, of een bouwbeurt nog loopt, en welke kaartwand-
 * kaarten er bestaan — overleeft herstarts.
 */
public final class SafariOpslag extends SavedData {

    public static final SavedDataType<SafariOpslag> TYPE =
            GuhSavedData.tagType("safari", SafariOpslag::new, SafariOpslag::load, SafariOpslag::save);

    int gebouwd;
    int bezig;
    long klaar;
    boolean herbouw;
    int generatie;
    int dierenVoor;
    /**
     * List index k is the wall map number, and the value is its map id. The order must never
     * change.
     */
    final List<Integer> kaarten = new ArrayList<>(); // kaartwand-kaarten op volgorde (`kaart()`)
    int kaartwand;

    /** De opslag van het park — maakt een lege aan als die er nog niet is. */
    public static SafariOpslag get(MinecraftServer server) {
        // The data is stored in the overworld's data storage under the "safari" key.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** De generatie van het park. */
    public int generatie() { return generatie; }

    // De MapId van kaartwand-kaart `k`; de eerste aanroep alloceert — en slaat op, zodat
    // het id een herstart overleeft.
    net.minecraft.world.level.saveddata.maps.MapId kaart(int k, net.minecraft.server.level.ServerLevel level) {
        // All ids up to k are allocated in order. For example, kaart(5) on an empty list allocates
        // six ids. setDirty makes them saved, so the wall keeps the same maps after a restart.
        while (kaarten.size() <= k) {
            kaarten.add(level.getFreeMapId().id());
            setDirty();
        }
        return new net.minecraft.world.level.saveddata.maps.MapId(kaarten.get(k));
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Gebouwd", gebouwd);
        t.putInt("Bezig", bezig);
        t.putLong("Klaar", klaar);
        t.putBoolean("Herbouw", herbouw);
        t.putInt("Generatie", generatie);
        t.putInt("DierenVoor", dierenVoor);
        t.putIntArray("Kaarten", kaarten.stream().mapToInt(Integer::intValue).toArray());
        t.putInt("Kaartwand", kaartwand);
        return t;
    }

    private static SafariOpslag load(CompoundTag t) {
        SafariOpslag s = new SafariOpslag();
        // Missing keys load as 0 or false, so an incomplete tag still gives a usable opslag.
        s.gebouwd = t.getIntOr("Gebouwd", 0);
        s.bezig = t.getIntOr("Bezig", 0);
        s.klaar = t.getLongOr("Klaar", 0);
        s.herbouw = t.getBooleanOr("Herbouw", false);
        s.generatie = t.getIntOr("Generatie", 0);
        s.dierenVoor = t.getIntOr("DierenVoor", 0);
        s.kaartwand = t.getIntOr("Kaartwand", 0);
        // Without a "Kaarten" array the list stays empty, and ids are allocated again on first
        // use.
        t.getIntArray("Kaarten").ifPresent(ids -> { for (int id : ids) s.kaarten.add(id); });
        return s;
    }
}

/*
 * Keeps a player's zone 8 state in one CompoundTag slice taken from Spelers under SLICE: a
 * "puzzels" sub-tag of solved flags, plus loose text values such as the current ride. Setting a
 * solved flag and wiping the slice are both followed by Z8BewegingPayloads.sync.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/**
 * Persoonlijke staat van zone 8: opgeloste puzzels en de huidige rit, in de
 * extra-slice van de speler.
 */
public final class BewegingData {

    public static final String SLICE = "z8beweging";

    private BewegingData() {
    }

    static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE);
    }

    /**
     * Returns the existing sub-tag, or stores and returns a new empty one; a value of another tag
     * type under that name is overwritten.
     */
    static CompoundTag map(ServerPlayer p, String naam) {
        CompoundTag d = data(p);

        if (d.get(naam) instanceof CompoundTag t) {

            return t;
        }

        CompoundTag n = new CompoundTag();
        d.put(naam, n);
        return n;
    }

    public static boolean opgelost(ServerPlayer p, String puzzel) {
        return map(p, "puzzels").getBooleanOr(puzzel, false);
    }

    static void zetOpgelost(ServerPlayer p, String puzzel) {
        map(p, "puzzels").putBoolean(puzzel, true);
        Z8BewegingPayloads.sync(p);
    }

    /** Losse tekstwaarden in de slice zelf. */
    static String tekst(ServerPlayer p, String naam) {
        return data(p).getStringOr(naam, "");
    }

    static void zet(ServerPlayer p, String naam, String waarde) {
        // An empty value removes the key, which tekst then reads back as "".
        if (waarde.isEmpty()) {
            data(p).remove(naam);
        } else {
            data(p).putString(naam, waarde);
        }
    }

    /** Wist alle zone 8-staat van de speler. */
    static void wis(ServerPlayer p) {
        CompoundTag d = data(p);

        // Iterates over a copy of the keys so that removing entries does not disturb the live key
        // set.
        for (String k : List.copyOf(d.keySet())) {
            d.remove(k);
        }

        Z8BewegingPayloads.sync(p);
    }
}

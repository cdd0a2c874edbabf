/*
 * Stores per-player city progress in one CompoundTag slice of Spelers data and pushes a compact
 * summary to the client. Readers and writers reach nested tags through map, which creates missing
 * children, so even a read can add an empty tag. Writers that touch synced fields call sync. sync
 * packs the district light levels and flags into a StadPayloads.Staat and sends it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/**
 * Stadsgegevens per speler, in de "z7stad"-plak van Spelers.
 */
public final class StadData {

    public static final String SLICE = "z7stad";

    private StadData() {
    }

    static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE);
    }

    static CompoundTag map(ServerPlayer p, String naam) {
        CompoundTag d = data(p);
        // A missing key, or a value of another tag type, is replaced by a new attached compound,
        // so later writes land in the stored data.
        if (d.get(naam) instanceof CompoundTag t) {
            return t;
        }
        CompoundTag n = new CompoundTag();
        d.put(naam, n);
        return n;
    }

    // --- wijkenlicht ---

    /** Niveau van deze wijk (0 = donker); 0 voor een onbekende wijk. */
    public static int licht(ServerPlayer p, int wijk) {
        String n = Z7Wijken.naam(wijk);
        // Districts are stored by name, not by index; an index without a name reads as 0.
        return n == null ? 0 : map(p, "licht").getIntOr(n, 0);
    }

    // --- vlaggen ---

    /** Is de stad al volgebouwd? */
    public static boolean vol(ServerPlayer p) {
        return vlag(p, "vol");
    }

    /** Een losse vlag uit de stadsdata. */
    public static boolean vlag(ServerPlayer p, String naam) {
        return data(p).getBooleanOr(naam, false);
    }

    /** Zet of wist een vlag en synct de staat. */
    static void zetVlag(ServerPlayer p, String naam, boolean aan) {
        // Clearing removes the key instead of storing false; reads default to false, so both cases
        // look the same.
        if (aan) {
            data(p).putBoolean(naam, true);
        } else {
            data(p).remove(naam);
        }
        sync(p);
    }

    static void zetLicht(ServerPlayer p, int wijk, int niveau) {
        String n = Z7Wijken.naam(wijk);
        if (n == null) {
            return;
        }
        // Zero or negative levels remove the entry, which matches the 0 default in licht.
        if (niveau <= 0) {
            map(p, "licht").remove(n);
        } else {
            map(p, "licht").putInt(n, Math.min(1, niveau));
        }
        sync(p);
    }

    // --- puzzels: wijk → opgelost ---

    public static boolean puzzelOpgelost(ServerPlayer p, String wijk) {
        return map(p, "puzzels").getBooleanOr(wijk, false);
    }

    /**
     * Puzzle state is not part of Staat, so this does not sync.
     */
    static void zetPuzzel(ServerPlayer p, String wijk) {
        map(p, "puzzels").putBoolean(wijk, true);
    }

    /** In hoeveel wijken er nu licht brandt. */
    public static int aantalWijken(ServerPlayer p) {
        int n = 0;
        for (int w = 0; w < Z7Wijken.WIJKEN.size(); w++) {
            if (licht(p, w) > 0) {
                n++;
            }
        }
        return n;
    }

    static void wis(ServerPlayer p) {
        // Drops the whole slice; the following sync reports the state as read after the removal.
        Spelers.data(p).extra.remove(SLICE);
        sync(p);
    }

    static StadPayloads.Staat staat(ServerPlayer p) {
        // 2 bits lichtniveau per wijk
        int licht = 0;
        for (int w = 0; w < Z7Wijken.WIJKEN.size(); w++) {
            // District w occupies bits 2w and 2w+1; for example, level 1 in districts 0 and 2
            // gives 1 | 1<<4 = 17.
            licht |= (licht(p, w) & 3) << (w * 2);
        }
        int v = 0;
        // Each stored flag maps to one StadPayloads bit; vol plus tram gives 1 | 8 = 9.
        v |= vol(p) ? StadPayloads.VOL : 0;
        v |= vlag(p, "brug") ? StadPayloads.BRUG : 0;
        v |= vlag(p, "poortwachter") ? StadPayloads.POORTWACHTER : 0;
        v |= vlag(p, "tram") ? StadPayloads.TRAM : 0;
        v |= vlag(p, "klok") ? StadPayloads.KLOK : 0;
        v |= vlag(p, "tramrit") ? StadPayloads.TRAMRIT : 0;
        return new StadPayloads.Staat(licht, v);
    }

    public static void sync(ServerPlayer p) {
        StadPayloads.stuur(p, staat(p));
    }
}

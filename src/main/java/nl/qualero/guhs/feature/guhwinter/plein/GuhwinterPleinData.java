/*
 * Keeps per-world progress flags for the square setup, so that a repeated setup skips the parts
 * already done. GuhwinterPlein reads them through van and, in the shown code, writes them through
 * zet, which marks the data dirty so the world save writes it; save and load map each field to its
 * own tag key, and a missing key loads as false or "".
 */
package nl.qualero.guhs.feature.guhwinter.plein;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Op de Guhmension-wereld opgeslagen voortgang van de inrichting ({@link GuhwinterPlein#inrichten}: portaal,
 * plein, aankomst).
 */
public final class GuhwinterPleinData extends SavedData {

    public static final SavedDataType<GuhwinterPleinData> TYPE = GuhSavedData.tagType(
            "guhwinter_plein", GuhwinterPleinData::new, GuhwinterPleinData::load, GuhwinterPleinData::save);

    /**
     * Set together with oudeTop by the "data" step of the setup.
     */
    boolean portaal;
    boolean reisguh;
    /** De oude top is hersteld. */
    boolean oudeTop;
    /**
     * Once true, later square placements peel only inside the square, not its 12-block band.
     */
    boolean grondKlaar;
    boolean aankomst;
    boolean verstop;
    /**
     * "winter" or "raam" after a square stamp; setup stamps the winter square only while this is
     * empty.
     */
    String plein = "";

    public static GuhwinterPleinData van(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public String plein() {
        return plein;
    }

    /**
     * Ignores reisguh, grondKlaar, verstop and plein.
     */
    public boolean ingericht() {
        return portaal && oudeTop && aankomst;
    }

    /**
     * setDirty after the change makes the save include it; without it a change could be lost on
     * restart.
     */
    void zet(Runnable r) {
        r.run();
        setDirty();
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("Portaal", portaal);
        t.putBoolean("Reisguh", reisguh);
        t.putBoolean("OudeTop", oudeTop);
        t.putBoolean("Grond", grondKlaar);
        t.putBoolean("Aankomst", aankomst);
        t.putBoolean("Verstop", verstop);
        t.putString("Plein", plein);
        return t;
    }

    private static GuhwinterPleinData load(CompoundTag t) {
        GuhwinterPleinData d = new GuhwinterPleinData();
        d.portaal = t.getBooleanOr("Portaal", false);
        d.reisguh = t.getBooleanOr("Reisguh", false);
        d.oudeTop = t.getBooleanOr("OudeTop", false);
        d.grondKlaar = t.getBooleanOr("Grond", false);
        d.aankomst = t.getBooleanOr("Aankomst", false);
        d.verstop = t.getBooleanOr("Verstop", false);
        d.plein = t.getStringOr("Plein", "");
        return d;
    }
}

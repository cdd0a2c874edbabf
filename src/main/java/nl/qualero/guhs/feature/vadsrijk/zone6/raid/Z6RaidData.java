package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Wat er op deze server van de toren bewaard blijft: de bouwversie, of de
 * sterren aan staan en het aantal clears. Het anker staat in Z6RaidPlekken.
 */
public final class Z6RaidData extends SavedData {
    /**
     * The type key and the storage name passed to get differ. Both must stay stable or existing
     * saves are no longer found.
     */
    static final SavedDataType<Z6RaidData> TYPE = GuhSavedData.tagType("vadsrijk_z6raid",
            Z6RaidData::new, Z6RaidData::load, Z6RaidData::save);

    /** Welke bouwversie in de wereld staat (0 = nooit geplaatst). */
    public int bouwVersie;
    public boolean sterrenAan;
    public int clears;

    /**
     * Always stored on the overworld, so there is one record per server whichever level calls it.
     */
    public static Z6RaidData get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vadsrijk_z6raid");
    }

    /**
     * Run changes through here so setDirty marks the data for saving. Fields set directly are not
     * marked.
     */
    public void zet(Runnable r) {
        r.run();
        setDirty();
    }

    private static Z6RaidData load(CompoundTag t) {
        Z6RaidData d = new Z6RaidData();
        // Missing keys read as 0 or false, so an empty tag means the tower was never built.
        d.bouwVersie = t.getIntOr("bouw", 0);
        d.sterrenAan = t.getBooleanOr("sterren", false);
        d.clears = t.getIntOr("clears", 0);
        return d;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // These keys must match the ones read in load.
        t.putInt("bouw", bouwVersie);
        t.putBoolean("sterren", sterrenAan);
        t.putInt("clears", clears);
        return t;
    }
}

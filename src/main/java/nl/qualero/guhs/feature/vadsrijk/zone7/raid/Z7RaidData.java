package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De opgeslagen raidstaat: de bouwversie van de toren en het aantal clears.
 */
public final class Z7RaidData extends SavedData {
    /**
     * The tag name and the file name passed to get must stay stable, or existing worlds lose the
     * saved state.
     */
    static final SavedDataType<Z7RaidData> TYPE = GuhSavedData.tagType(
            "vadsrijk_z7raid", Z7RaidData::new, Z7RaidData::load, Z7RaidData::save);

    public static Z7RaidData get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vadsrijk_z7raid");
    }

    /**
     * Changes to the fields only reach disk when they are marked dirty. Changing them through zet
     * does that; assigning the fields directly does not.
     */
    public void zet(Runnable r) { r.run(); setDirty(); }

    /** Versie van de laatst geplaatste template; 0 = nooit gebouwd. */
    public int bouwVersie;
    /** Hoe vaak de toren cleared is. */
    public int clears;

    private static Z7RaidData load(CompoundTag t) {
        Z7RaidData d = new Z7RaidData();
        // Missing keys read as 0, so a fresh world counts as never built and cleared 0 times.
        d.bouwVersie = t.getIntOr("bouw", 0);
        d.clears = t.getIntOr("clears", 0);
        return d;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // These keys must match the ones read in load.
        t.putInt("bouw", bouwVersie);
        t.putInt("clears", clears);
        return t;
    }
}

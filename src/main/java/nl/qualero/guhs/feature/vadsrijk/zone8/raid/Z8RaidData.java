package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Opgeslagen raidstaat: de bouwversie en hoe vaak de raid gehaald is.
 */
public final class Z8RaidData extends SavedData {

    static final SavedDataType<Z8RaidData> TYPE = GuhSavedData.tagType(
            "vadsrijk_z8raid", Z8RaidData::new, Z8RaidData::load, Z8RaidData::save);

    /** Welke versie van de Rijdende Burcht er staat. */
    public int bouwVersie;
    /** Hoe vaak de raid af is. */
    public int clears;

    /**
     * Always stored on the overworld, so there is one instance per server whatever level the raid
     * uses.
     */
    public static Z8RaidData get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vadsrijk_z8raid");
    }

    /**
     * Change fields through this so the data is marked dirty and gets saved.
     */
    public void zet(Runnable r) {
        r.run();
        setDirty();
    }

    private static Z8RaidData load(CompoundTag t) {
        Z8RaidData d = new Z8RaidData();
        // Missing keys read as 0, so a fresh world has build version 0 and no clears.
        d.bouwVersie = t.getIntOr("bouw", 0);
        d.clears = t.getIntOr("clears", 0);
        return d;
    }

    private CompoundTag save() {
        // Keys must match those read in load.
        CompoundTag t = new CompoundTag();
        t.putInt("bouw", bouwVersie);
        t.putInt("clears", clears);
        return t;
    }
}

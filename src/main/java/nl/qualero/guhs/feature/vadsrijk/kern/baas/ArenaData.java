package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Bewaart per arena het moment waarop de baas terugkeert.
 */
public final class ArenaData extends SavedData {
    static final SavedDataType<ArenaData> TYPE =
            GuhSavedData.tagType("vadsrijk_arenas", ArenaData::new, ArenaData::load, ArenaData::save);

    /** arena-id -> respawn-moment. */
    private final Map<String, Long> respawnOp = new HashMap<>();

    public static ArenaData get(MinecraftServer server) {
        // The data is stored on the overworld, so there is one set per server whatever dimension
        // the arena is in.
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vadsrijk_arenas");
    }

    /** Moment waarop de baas terugkeert, of -1 als er niets gepland is. */
    public long respawnOp(String arena) {
        return respawnOp.getOrDefault(arena, -1L);
    }

    /** Zet of wis de timer van een arena (en bewaar het). `<0` leegt het. */
    public void zet(String arena, long tijd) {
        // remove and put return the previous value; a negative time clears the entry.
        Long oud = tijd < 0 ? respawnOp.remove(arena) : respawnOp.put(arena, tijd);
        // The data is marked dirty unless the old value equals the new one, including when a clear
        // finds nothing.
        if (oud == null || oud != tijd) setDirty();
    }

    private static ArenaData load(CompoundTag t) {
        ArenaData d = new ArenaData();
        // A missing or non-long value reads as -1, which respawnOp reports the same as nothing
        // planned.
        for (String k : t.keySet()) d.respawnOp.put(k, t.getLongOr(k, -1L));
        return d;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        respawnOp.forEach(t::putLong);
        return t;
    }
}

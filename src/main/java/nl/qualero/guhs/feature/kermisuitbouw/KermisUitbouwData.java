/*
 * Keeps, per level, the extension version saved for each fair origin, together with the protected
 * boxes around its fields, as saved data. `van` fetches or creates the instance from the level's
 * data storage. `versie` and `zet` read and write the version per origin, and `beschermd` tests a
 * position against every box collected so far. `save` writes origin, rotation and version for each
 * entry. `load` replays each entry through `zet`, so the boxes are rebuilt from the rotation
 * instead of being stored.
 */
package nl.qualero.guhs.feature.kermisuitbouw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Welke kermisplekken al een uitbouw hebben en in welke versie, zodat ze niet
 * elke keer opnieuw gebouwd worden.
 */
public final class KermisUitbouwData extends SavedData {

    public static final SavedDataType<KermisUitbouwData> TYPE = GuhSavedData.tagType(
            "kermis_uitbouw",
            KermisUitbouwData::new,
            KermisUitbouwData::load,
            KermisUitbouwData::save);

    private record Stand(KermisUitbouw.Plek plek, int versie) {}

    /**
     * Keyed by the origin's packed long, so two places with the same origin but a different
     * rotation share one entry.
     */
    private final Map<Long, Stand> kermissen = new HashMap<>();
    /** De beschermde dozen van alle kermisplekken. */
    private final List<BoundingBox> dozen = new ArrayList<>();

    public static KermisUitbouwData van(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** De opgeslagen versie op deze plek, 0 als er niets is opgeslagen. */
    public int versie(KermisUitbouw.Plek plek) {
        Stand s = kermissen.get(plek.oorsprong().asLong());
        // A stored version of 0, as `startNormaal` writes, reads the same as having no entry.
        return s == null ? 0 : s.versie();
    }

    void zet(KermisUitbouw.Plek plek, int versie) {
        // Boxes are added only when the origin is new. A later call, such as `kijk` storing the
        // old version and then `stempel` storing `VERSIE`, changes just the version, so each
        // origin's boxes appear once and keep the rotation of the first call.
        if (kermissen.put(plek.oorsprong().asLong(), new Stand(plek, versie)) == null) {
            dozen.addAll(plek.dozen());
        }
        setDirty();
    }

    /** Ligt deze plek in een beschermde doos? */
    public boolean beschermd(BlockPos pos) {
        // Scans every box in turn, so the cost grows with the number of stored places.
        for (int i = 0; i < dozen.size(); i++) {
            if (dozen.get(i).isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag lijst = new ListTag();
        for (Stand s : kermissen.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("Oorsprong", s.plek().oorsprong().asLong());
            c.putString("Draai", s.plek().draai().name());
            c.putInt("Versie", s.versie());
            lijst.add(c);
        }
        t.put("Kermissen", lijst);
        return t;
    }

    private static KermisUitbouwData load(CompoundTag t) {
        KermisUitbouwData d = new KermisUitbouwData();
        ListTag lijst = t.getListOrEmpty("Kermissen");
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag c = lijst.getCompoundOrEmpty(i);
            Rotation draai;
            try {
                // A missing key reads as "NONE", giving no rotation.
                draai = Rotation.valueOf(c.getStringOr("Draai", "NONE"));
            } catch (IllegalArgumentException e) {
                // Onbekende draaiing: terugvallen op geen draaiing.
                draai = Rotation.NONE;
            }
            d.zet(
                    new KermisUitbouw.Plek(BlockPos.of(c.getLongOr("Oorsprong", 0)), draai),
                    c.getIntOr("Versie", 0));
        }
        return d;
    }

}

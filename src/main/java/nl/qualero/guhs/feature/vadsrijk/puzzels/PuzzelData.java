/*
 * Saved world data that maps each puzzle id to where it was placed, its width, depth and height,
 * and a fingerprint number. One instance per server is kept through the overworld. load and save
 * turn it into one compound tag per id, and zet marks it dirty so that every change is written.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Bewaart per puzzel waar hij geplaatst is en hoe groot hij is.
 */
public final class PuzzelData extends SavedData {

    /**
     * Ties the saved-data name to the empty constructor, load and save.
     */
    static final SavedDataType<PuzzelData> TYPE = GuhSavedData.tagType(
            "vadsrijk_puzzels", PuzzelData::new, PuzzelData::load, PuzzelData::save
    );

    /** Waar en hoe groot, plus een vingerafdruk. */
    public record Plek(BlockPos origin, int breed, int diep, int hoogte, int vingerafdruk) { }

    /** Id → plek. */
    private final Map<String, Plek> plekken = new HashMap<>();

    public static PuzzelData get(MinecraftServer server) {
        // Always fetched from the overworld, so callers in any dimension share the same map.
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vadsrijk_puzzels");
    }

    @Nullable
    public Plek plek(String id) {
        // Null when the id was never stored or was wiped with zet.
        return plekken.get(id);
    }

    public Map<String, Plek> alle() {
        // A read-only view of the live map, so later zet calls show through it; changes must go
        // through zet.
        return Collections.unmodifiableMap(plekken);
    }

    /** Null wist de plek. */
    public void zet(String id, @Nullable Plek plek) {
        // Passing null removes the entry; either way the data is marked dirty.
        if (plek == null) {
            plekken.remove(id);
        } else {
            plekken.put(id, plek);
        }
        setDirty();
    }

    private static PuzzelData load(CompoundTag tag) {
        PuzzelData data = new PuzzelData();
        for (String id : tag.keySet()) {
            // Entries that are not compounds are skipped, and missing fields load as 0, so a tag
            // without "h" gives a height of 0.
            if (tag.get(id) instanceof CompoundTag c) {
                data.plekken.put(id, new Plek(
                        new BlockPos(c.getIntOr("x", 0), c.getIntOr("y", 0), c.getIntOr("z", 0)),
                        c.getIntOr("b", 0), c.getIntOr("d", 0), c.getIntOr("h", 0),
                        c.getIntOr("v", 0)
                ));
            }
        }
        return data;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The short keys x, y, z, b, d, h and v must match the ones load reads.
        plekken.forEach((id, p) -> {
            CompoundTag c = new CompoundTag();
            c.putInt("x", p.origin().getX());
            c.putInt("y", p.origin().getY());
            c.putInt("z", p.origin().getZ());
            c.putInt("b", p.breed());
            c.putInt("d", p.diep());
            c.putInt("h", p.hoogte());
            c.putInt("v", p.vingerafdruk());
            tag.put(id, c);
        });
        return tag;
    }
}

/*
 * Remembers, per level, which chunks have ever been generated, as a set of packed chunk positions
 * saved under Chunks; a chunk not in the set counts as new terrain. van fetches the level's
 * instance, gemaakt records a chunk, and bestaat asks about one.
 */
package nl.qualero.guhs.world;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Welke chunks van een level er al zijn (ooit gemaakt). Terrein dat er nog niet is, is nieuw
 * terrein.
 */
public final class NieuwTerrein extends SavedData {

    public static final SavedDataType<NieuwTerrein> TYPE =
            GuhSavedData.tagType("nieuw_terrein", NieuwTerrein::new, NieuwTerrein::load, NieuwTerrein::save);

    private final Set<Long> chunks = new HashSet<>();

    public static NieuwTerrein van(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Bestaat deze chunk al (is hij ooit gemaakt)? */
    public boolean bestaat(int cx, int cz) {
        // Positions are packed with ChunkPos.asLong, the same packing that gemaakt and the saved
        // array use.
        return chunks.contains(ChunkPos.asLong(cx, cz));
    }

    /** Onthoudt dat deze chunk gemaakt is. */
    public void gemaakt(int cx, int cz) {
        // Marks dirty only when the chunk was not recorded yet, so repeated calls cause no extra
        // saves.
        if (chunks.add(ChunkPos.asLong(cx, cz))) setDirty();
    }

    private static NieuwTerrein load(CompoundTag tag) {
        NieuwTerrein t = new NieuwTerrein();
        // A missing Chunks array loads as no chunks.
        for (long l : tag.getLongArray("Chunks").orElse(new long[0])) t.chunks.add(l);
        return t;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}

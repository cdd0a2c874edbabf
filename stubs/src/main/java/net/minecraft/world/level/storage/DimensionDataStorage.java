// Stand-in for Minecraft's DimensionDataStorage: the saved data of one level, kept in memory by its
// type's id, so that what the mod stores it finds again.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    /** The data of this type, made new when there is none yet. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Memory only: Minecraft's storage first tries the level's saved file before it makes new
        // data.
        return (T) cache.computeIfAbsent(type.id(), k -> type.constructor().get());
    }

    /** The data of this type, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type.id());
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type.id(), data);
    }
}

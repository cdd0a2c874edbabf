/*
 * Builds and fetches SavedDataType descriptors for world data stored under names prefixed with the
 * mod id. A type made here serializes its data through a codec, either directly or by mapping to
 * and from a CompoundTag. get then loads that data from a level's storage or creates it fresh.
 */
package nl.qualero.guhs.storage;

import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.Guhs;

/** Eigen opgeslagen wereldgegevens, elk onder "guhs_" en een eigen naam. */
public final class GuhSavedData {

    private GuhSavedData() {}

    /** Een soort opgeslagen gegevens die zichzelf met een codec bewaart. */
    public static <T extends SavedData> SavedDataType<T> type(String id, Supplier<T> maak, Codec<T> codec) {
        // The null fourth argument gives the type no DataFixTypes, so stored data is never run
        // through vanilla's data fixer on load.
        return new SavedDataType<>(Guhs.MODID + "_" + id, maak, codec, null);
    }

    /** Een soort opgeslagen gegevens die zichzelf als één {@link CompoundTag} bewaart. */
    public static <T extends SavedData> SavedDataType<T> tagType(String id, Supplier<T> maak,
            Function<CompoundTag, T> laad, Function<T, CompoundTag> bewaar) {
        // The two functions convert between the data object and a single CompoundTag, which lets
        // tag-based classes reuse the codec path.
        return type(id, maak, CompoundTag.CODEC.xmap(laad, bewaar));
    }

    /**
     * De gegevens van deze soort in dit level, nieuw als ze er nog niet zijn. {@code naam} is de
     * bestandsnaam, die gelijk is aan het id van de soort.
     */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, String naam) {
        // computeIfAbsent either returns the already-loaded instance, reads it from disk, or
        // creates it through the type's supplier. Repeated calls on one level return the same
        // object.
        return level.getDataStorage().computeIfAbsent(type);
    }
}

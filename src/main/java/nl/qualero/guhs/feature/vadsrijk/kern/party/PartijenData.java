package nl.qualero.guhs.feature.vadsrijk.kern.party;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Datadrager voor de partijen (zie {@link Partijen#naarTag()}).
 */
public final class PartijenData extends SavedData {

    public static final SavedDataType<PartijenData> TYPE = GuhSavedData.tagType(
            "vr_partijen", PartijenData::new,
            PartijenData::lees,
            d -> d.tag.copy());

    /** De geladen datadrager, of null als er niets geladen is. */
    private static @Nullable PartijenData actief;

    /**
     * This holds the last serialized state from Partijen.naarTag, not the live party objects.
     */
    private CompoundTag tag = new CompoundTag();

    private static PartijenData lees(CompoundTag t) {
        PartijenData d = new PartijenData();
        d.tag = t.copy();
        return d;
    }

    /** Laad de partijen van deze wereld. */
    public static void laad(MinecraftServer server) {
        // The data lives in the overworld's storage and is created empty if absent. uitTag clears
        // all state in memory first.
        actief = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        Partijen.uitTag(actief.tag);
    }

    /** Vergeet de geladen datadrager. */
    public static void vergeet() {
        actief = null;
    }

    /** Na elke wijziging: bewaar de huidige stand. */
    static void bewaar() {
        // Before laad or after vergeet, changes are kept only in memory and are not saved.
        if (actief != null) {
            actief.tag = Partijen.naarTag();
            actief.setDirty();
        }
    }

    /** De bewaarde stand, of de actuele als er niets geladen is. */
    public static CompoundTag snapshot() {
        // A copy is returned so callers cannot change the stored tag.
        return actief == null ? Partijen.naarTag() : actief.tag.copy();
    }
}

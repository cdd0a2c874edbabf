/*
 * Lists what the brew kettle can hold. Each value carries the item tag of the ingredient that
 * turns bouillon into it, or null for the bouillon base. Its lowercase id is what the kettle saves
 * and reads back.
 */
package nl.qualero.guhs.feature.spiesburcht;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Wat er in de guhbrouwketel zit. De bouillon (kaassaus) is de basis; een brouwsel met een
 * ingrediënt ontstaat als dat ingrediënt in de kokende bouillon gaat.
 */
public enum Brouwsel {
    /**
     * The base liquid. Its null ingredient means no item can brew it.
     */
    BOUILLON(null);

    @Nullable
    private final TagKey<Item> ingredient;

    Brouwsel(@Nullable TagKey<Item> ingredient) {
        // May be null; the kettle skips values without an ingredient when matching an item.
        this.ingredient = ingredient;
    }

    /** De items die van bouillon dit brouwsel maken, of null voor de bouillon zelf. */
    @Nullable
    public TagKey<Item> ingredient() {
        return ingredient;
    }

    public String id() {
        // For example, BOUILLON gives "bouillon". The kettle matches saved strings against this,
        // so renaming a constant breaks loading of saved kettles.
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}

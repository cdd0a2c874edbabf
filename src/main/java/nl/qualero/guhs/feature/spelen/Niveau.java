/*
 * Defines three difficulty levels in increasing order. Each gives a lowercase id and a
 * translatable display name, and of maps any integer to the nearest level.
 */
package nl.qualero.guhs.feature.spelen;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Hoe moeilijk een spel is. */
public enum Niveau {
    MAKKELIJK, MEDIUM, LASTIG;

    /** Het niveau op deze plek; buiten de reeks het dichtstbijzijnde. */
    public static Niveau of(int i) {
        // Clamped to the valid range: of(-3) gives MAKKELIJK, of(1) gives MEDIUM, and of(7) gives
        // LASTIG.
        return values()[Math.max(0, Math.min(values().length - 1, i))];
    }

    /** Naam in kleine letters, voor sleutels en scores. */
    public String id() {
        // For example, MEDIUM gives "medium". That exact string is the suffix used in naam's
        // translation key.
        return name().toLowerCase(Locale.ROOT);
    }

    /** De naam om te tonen. */
    public Component naam() {
        // The key is built from id, for example gui.guhs.spelen.niveau.lastig.
        return Component.translatable("gui.guhs.spelen.niveau." + id());
    }
}

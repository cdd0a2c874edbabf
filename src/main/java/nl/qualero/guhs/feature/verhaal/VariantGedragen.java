/*
 * Maps each guh variant to at most one behaviour in a static concurrent map; zet replaces any
 * earlier entry and van returns null for variants without one, so callers must handle null.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhVariant;

/** Het eigen {@link VariantGedrag gedrag} per guh-variant. */
public final class VariantGedragen {
    private static final Map<GuhVariant, VariantGedrag> GEDRAG = new ConcurrentHashMap<>();

    private VariantGedragen() {
    }

    /** Geeft deze variant dit gedrag (een later gedrag vervangt het vorige). */
    public static void zet(GuhVariant variant, VariantGedrag gedrag) {
        // ConcurrentHashMap throws on a null variant or behaviour, so passing null cannot clear an
        // entry.
        GEDRAG.put(variant, gedrag);
    }

    /** Het gedrag van deze variant, of null. */
    @Nullable
    public static VariantGedrag van(GuhVariant variant) {
        return GEDRAG.get(variant);
    }
}

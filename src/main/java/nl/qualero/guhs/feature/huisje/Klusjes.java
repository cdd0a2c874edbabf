/*
 * Global registry of klusjes by id, kept in registration order; HuisjeGoal tries them in that
 * order.
 */
package nl.qualero.guhs.feature.huisje;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Alle soorten klusjes, op naam, in de volgorde waarin de features ze aanmelden. */
public final class Klusjes {

    private static final Map<String, Klus> ALLE = new LinkedHashMap<>();

    private Klusjes() {}

    /** Meldt een klusje aan; een tweede met dezelfde naam vervangt het eerste. */
    public static void registreer(Klus klus) {
        // Re-registering an id keeps its original place in the order, because a LinkedHashMap does
        // not reorder on re-insertion.
        ALLE.put(klus.id(), klus);
    }

    /** Het klusje met deze naam, of null. */
    @Nullable
    public static Klus van(String id) {
        return ALLE.get(id);
    }

    /** Alle klusjes. */
    public static List<Klus> alle() {
        // Returns a fresh copy, so callers can loop over it even while the registry changes.
        return new ArrayList<>(ALLE.values());
    }
}

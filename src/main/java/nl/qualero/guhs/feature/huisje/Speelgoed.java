/*
 * Global registry of speeltje kinds by id, kept in registration order.
 */
package nl.qualero.guhs.feature.huisje;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Alle soorten speelgoed voor huisjes, op naam, in de volgorde waarin de features ze aanmelden. */
public final class Speelgoed {

    private static final Map<String, Speeltje> ALLE = new LinkedHashMap<>();

    private Speelgoed() {}

    /** Meldt een soort speelgoed aan; een tweede met dezelfde naam vervangt de eerste. */
    public static void registreer(Speeltje soort) {
        // Re-registering an id keeps its old position but swaps in the new speeltje.
        ALLE.put(soort.id(), soort);
    }

    /** Alle soorten speelgoed. */
    public static List<Speeltje> alle() {
        // Returns a fresh list; changing it does not change the registry.
        return new ArrayList<>(ALLE.values());
    }
}

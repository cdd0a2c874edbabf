/*
 * Keeps a static registry of Klasse objects keyed by id, in registration order, plus three fixed
 * class ids. Registering the same id again replaces the earlier class but keeps its original
 * position in the order.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.klasse;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Vaste klasse-id's en een register van alle klassen. */
public final class Klassen {
    public static final String RIDDER = "knuffelridder";
    public static final String JAGER = "pluisjager";
    public static final String MAGIER = "vadsmagier";

    private static final Map<String, Klasse> ALLE = new LinkedHashMap<>();
    private Klassen() {}

    public static synchronized void registreer(Klasse k) { ALLE.put(k.id(), k); }

    @Nullable
    public static Klasse van(String id) { return ALLE.get(id); }

    /**
     * Falls back to the class registered under RIDDER when id is unknown, and returns null only if
     * RIDDER itself was never registered.
     */
    public static Klasse ofRidder(String id) {
        Klasse k = ALLE.get(id);
        return k != null ? k : ALLE.get(RIDDER);
    }

    /**
     * A read-only view backed by the map, so classes registered later also show up in it.
     */
    public static Collection<Klasse> alle() { return Collections.unmodifiableCollection(ALLE.values()); }
}

/*
 * Keeps an ordered list of biome names for each dimension name, without duplicates.
 */
package nl.qualero.guhs.feature.bio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** De lijst van biomen per dimensie, zoals het kompas ze toont. */
public final class BiomeLijst {

    private static final Map<String, List<String>> PER_DIMENSIE = new ConcurrentHashMap<>();

    private BiomeLijst() {}

    /** Zet een bioom in de lijst van een dimensie (een tweede keer doet niets). */
    public static synchronized void biome(String dimensie, String bioom) {
        // The method is synchronized because each per-dimension ArrayList is not thread-safe; the
        // concurrent map alone only guards the lookup and creation of the list.
        List<String> l = PER_DIMENSIE.computeIfAbsent(dimensie, k -> new ArrayList<>());
        // A repeated biome is skipped, so each list keeps the order of first insertion.
        if (!l.contains(bioom)) l.add(bioom);
    }
}

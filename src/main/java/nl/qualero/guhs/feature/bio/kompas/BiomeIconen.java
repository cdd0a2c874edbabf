/*
 * Stores one item id per biome name for the compass in a concurrent map, so icons may be set from
 * several threads.
 */
package nl.qualero.guhs.feature.bio.kompas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Het icoon (een item-id) dat het kompas bij een bioom toont. */
public final class BiomeIconen {

    private static final Map<String, String> ICONEN = new ConcurrentHashMap<>();

    private BiomeIconen() {}

    /** Zet het icoon van een bioom; een latere zet vervangt de eerdere. */
    public static void zet(String bioom, String itemId) {
        ICONEN.put(bioom, itemId);
    }
}

/*
 * Keeps two timestamps per occupant kind and place, in memory only: when the occupant was last
 * seen, and since when it has been missed. Both maps share one key built from the dimension, the
 * kind and the packed position. The same place in two dimensions therefore stays separate.
 */
package nl.qualero.guhs.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Wanneer de bewoner van een plek (een cel, een huisje) voor het laatst gezien of gemist werd. */
public final class Terugkeer {

    /** Per soort bewoner en plek (in een wereld): wanneer hij er voor het laatst werd gezien. */
    private static final java.util.Map<String, Long> GEZIEN = new java.util.concurrent.ConcurrentHashMap<>();
    /** Per soort bewoner en plek (in een wereld): sinds wanneer hij er gemist wordt. */
    private static final java.util.Map<String, Long> GEMIST = new java.util.concurrent.ConcurrentHashMap<>();

    private Terugkeer() {}

    private static String sleutel(ServerLevel level, String soort, BlockPos plek) {
        // Example: kind cel, at a position that packs to 123 in the overworld, gives the key
        // minecraft:overworld|cel|123.
        return level.dimension().identifier() + "|" + soort + "|" + plek.asLong();
    }

    /** Zet wanneer de bewoner van deze plek voor het laatst gezien werd (null = vergeten). */
    public static void zetGezien(ServerLevel level, String soort, BlockPos plek, @Nullable Long tijd) {
        // A ConcurrentHashMap rejects null values, so null is handled as a removal rather than
        // stored.
        if (tijd == null) GEZIEN.remove(sleutel(level, soort, plek));
        else GEZIEN.put(sleutel(level, soort, plek), tijd);
    }

    /** Zet sinds wanneer de bewoner van deze plek gemist wordt (null = vergeten). */
    public static void zetGemist(ServerLevel level, String soort, BlockPos plek, @Nullable Long tijd) {
        if (tijd == null) GEMIST.remove(sleutel(level, soort, plek));
        else GEMIST.put(sleutel(level, soort, plek), tijd);
    }
}

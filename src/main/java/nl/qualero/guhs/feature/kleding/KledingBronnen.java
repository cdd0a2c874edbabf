/*
 * Keeps two static maps from each clothing piece to its source name and to an optional price or
 * hint component. The bron overloads write to them; the one-argument bron and prijs read back, and
 * give null when nothing is set. The string prijs helpers build translatable components, and van
 * lists every piece whose source matches. The concurrent maps allow reads and writes from
 * different threads.
 */
package nl.qualero.guhs.feature.kleding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

import nl.qualero.guhs.entity.GuhClothes;

/**
 * Waar elk kledingstuk vandaan komt: een bron (bv. {@code "kleermaker"}, {@code "crafting"},
 * {@code "loot_badhuis"} of het id van een feature) en eventueel een prijs of hint om te tonen.
 */
public final class KledingBronnen {

    private static final Map<GuhClothes, String> BRON = new ConcurrentHashMap<>();
    private static final Map<GuhClothes, Component> PRIJS = new ConcurrentHashMap<>();

    private KledingBronnen() {}

    /** Legt de bron van een stuk vast, zonder prijs. */
    public static void bron(GuhClothes stuk, String bron) {
        // This form leaves any earlier entry in PRIJS in place, so a piece can keep a price from a
        // previous call.
        BRON.put(stuk, bron);
    }

    /** Legt de bron van een stuk vast, met de prijs of hint die erbij getoond wordt. */
    public static void bron(GuhClothes stuk, String bron, Component prijs) {
        BRON.put(stuk, bron);
        // ConcurrentHashMap rejects null values, so a null prijs throws here after BRON has
        // already been updated.
        PRIJS.put(stuk, prijs);
    }

    /** De bron van een stuk, of null als die niet bekend is. */
    @Nullable
    public static String bron(GuhClothes stuk) {
        return BRON.get(stuk);
    }

    /** De prijs of hint van een stuk, of null. */
    @Nullable
    public static Component prijs(GuhClothes stuk) {
        return PRIJS.get(stuk);
    }

    /** Een prijs of hint als vertaalsleutel. */
    public static Component prijs(String sleutel) {
        return Component.translatable(sleutel);
    }

    /** Een prijs met een aantal, bv. zes smaragden. */
    public static Component prijs(String sleutel, int aantal) {
        return Component.translatable(sleutel, aantal);
    }

    /** Alle stukken met deze bron, in de volgorde van {@link GuhClothes}. */
    public static List<GuhClothes> van(String bron) {
        List<GuhClothes> uit = new ArrayList<>();
        for (GuhClothes c : GuhClothes.values()) {
            // Calling equals on the argument keeps pieces without a source out, because BRON.get
            // gives null for them; a null bron argument would throw.
            if (bron.equals(BRON.get(c))) uit.add(c);
        }
        return uit;
    }
}

/*
 * Links each zone 8 city id to an area id in Z8WereldPlekken and derives from that one table the
 * city-life and music maps, the Steden.Stad records, the reverse music lookup and gossip keys.
 * GEBIED keeps insertion order and STADSLEVEN is built from it, so every city has a one-area set,
 * and MUZIEK is the same map instance. stad reads area bounds from Z8WereldPlekken.GEBIEDEN, so
 * those areas must exist when ritme is called.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.leven;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.vadsrijk.ritme.Steden;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Steden van zone 8: hun gebieden, stadsleven, muziek en roddels.
 */
public final class Z8Steden {

    /** Stad-id naar het gebied in {@link Z8WereldPlekken#GEBIEDEN}. */
    public static final Map<String, String> GEBIED;
    /**
     * Each value holds only the city's own area from GEBIED.
     */
    public static final Map<String, Set<String>> STADSLEVEN;

    /** Welke gebieden bij de muziek van een stad horen; gelijk aan {@link #STADSLEVEN}. */
    public static final Map<String, Set<String>> MUZIEK;

    public static final Set<String> GOLFJES = Set.of("z8_beer", "z8_zwaan");

    /** Aantal roddelregels per stad. */
    public static final int RODDEL = 8;

    static {
        Map<String, String> g = new LinkedHashMap<>();
        g.put("z8_hert", "z8_hertenburcht");
        g.put("z8_zwaan", "z8_zwanenburcht");
        g.put("z8_beer", "z8_berenburcht");
        g.put("z8_das", "z8_dassenburcht");
        g.put("z8_veld", "z8_toernooiveld");
        g.put("z8_driesprong", "z8_driesprong");
        // Only the unmodifiable view escapes; the backing map g is not exposed.
        GEBIED = Collections.unmodifiableMap(g);
        Map<String, Set<String>> m = new LinkedHashMap<>();
        g.forEach((id, gebied) -> m.put(id, Set.of(gebied)));
        STADSLEVEN = Collections.unmodifiableMap(m);
        // Shares the instance, so music areas and city-life areas cannot differ.
        MUZIEK = STADSLEVEN;
    }

    private Z8Steden() {
    }

    /**
     * Looks the position up lazily on each get, not when the city is built.
     */
    private static Supplier<BlockPos> plek(String id) {
        return () -> Z8WereldPlekken.plek(id);
    }

    /**
     * Builds a new list on every call; e.g. z8_beer gets board "z8_beer_plein" and market
     * "z8_beer_markt", and four cities have no market.
     */
    public static List<Steden.Stad> ritme() {
        return List.of(
                stad("z8_hert", "z8_hert", null),
                stad("z8_zwaan", "z8_zwaan", null),
                stad("z8_beer", "z8_beer_plein", "z8_beer_markt"),
                stad("z8_das", "z8_das_poort", null),
                stad("z8_veld", "z8_scorebord", null),
                stad("z8_driesprong", "z8_driesprong", "z8_markt"));
    }

    private static Steden.Stad stad(String id, String bord, @Nullable String markt) {
        // Throws NoSuchElementException when no area matches, which also happens for an id missing
        // from GEBIED, because get then returns null.
        Z8WereldPlekken.Gebied g = Z8WereldPlekken.GEBIEDEN.stream()
                .filter(x -> x.id().equals(GEBIED.get(id))).findFirst().orElseThrow();
        return new Steden.Stad(id, 8, g.x1(), g.z1(), g.x2(), g.z2(),
                58, 400, Steden.Vorm.DOOS, plek(bord),
                markt == null ? null : plek(markt), List.of(g.id()));
    }

    public static @Nullable String muziekStad(String gebied) {
        // Goes in insertion order and returns the first city whose set holds the area, e.g.
        // "z8_dassenburcht" gives "z8_das"; an unknown area gives null.
        for (var e : MUZIEK.entrySet()) {
            if (e.getValue().contains(gebied)) return e.getKey();
        }
        return null;
    }

    public static @Nullable String roddel(String stad, RandomSource r) {
        // Unknown cities always get null, and known cities get a line only when nextBoolean is
        // true, about half the time.
        if (!GEBIED.containsKey(stad) || !r.nextBoolean()) return null;
        // Index runs 0 to RODDEL minus 1, e.g. "vadsrijk.z8leven.roddel.z8_das.5".
        return Z8LevenRegistry.L + "roddel." + stad + "." + r.nextInt(RODDEL);
    }
}

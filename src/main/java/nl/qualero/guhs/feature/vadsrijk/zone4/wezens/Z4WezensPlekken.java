package nl.qualero.guhs.feature.vadsrijk.zone4.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * De plekken waar de zone-4-wezens ter wereld komen.
 *
 * <p>Echte posities komen via reflectie uit {@code Z4WereldPlekken} als die klasse er is.
 * Zolang die er niet is, gelden de placeholder-plekken hieronder als standaard.
 *
 * <p>Elke plek is een gebied (straal in blokken) met het levelbereik van zijn eiland.
 */
public final class Z4WezensPlekken {

    private Z4WezensPlekken() {}

    /** Begrenzing van de zone-4-wereld. */
    public static final int MIN_X = 1740, MAX_X = 2540, MIN_Z = -716, MAX_Z = -266;

    /** Hoogte van het zeeoppervlak. */
    public static final int ZEE = 63;

    /**
     * Een spawnplek. Bij plekken met een hoogteband (grot of wrak) begrenzen {@code minY} en
     * {@code maxY} de hoogte; anders zijn die {@link Integer#MIN_VALUE} en {@link Integer#MAX_VALUE}.
     */
    public record Regio(String id, BlockPos centrum, int straal, String eiland,
                        int minLevel, int maxLevel, int minY, int maxY) {
        /** Of deze plek een hoogteband heeft. */
        public boolean grot() {
            // Only minY is checked. regios() sets minY and maxY together or leaves both open.
            return minY != Integer.MIN_VALUE;
        }
    }

    /** Veilige zone: een cirkel rond (x, z) met de gegeven straal. */
    public record Veilig(String naam, int x, int z, int straal) {}

    /**
     * Safe zones are circles in x and z only; height plays no part.
     */
    public static final List<Veilig> VEILIG = List.of(
            new Veilig("lampionhaven", 1850, -470, 88),
            new Veilig("knuffeltij_strand", 1935, -345, 66),
            new Veilig("strandfeesteiland", 1995, -605, 56),
            new Veilig("vuurtoreneiland", 2400, -500, 34),
            new Veilig("schildpadeiland", 2290, -420, 30),
            new Veilig("pierkop", 2470, -565, 30));

    // --- placeholder-plekken, verdeeld over de eilanden --------------------------

    /** id → x, y, z, straal [, minY, maxY] */
    private static final Map<String, int[]> STANDAARD = new LinkedHashMap<>();
    static {
        STANDAARD.put("z4_mobs_koraalbaai_1", new int[]{2185, 70, -618, 7});
        STANDAARD.put("z4_mobs_koraalbaai_2", new int[]{2238, 66, -570, 7});
        STANDAARD.put("z4_mobs_koraalbaai_3", new int[]{2132, 69, -560, 6});
        STANDAARD.put("z4_mobs_koraalbaai_4", new int[]{2222, 68, -608, 6});
        STANDAARD.put("z4_mobs_koraalbaai_5", new int[]{2222, 69, -525, 6});
        STANDAARD.put("z4_mobs_vliegereiland_1", new int[]{2300, 79, -650, 8});
        STANDAARD.put("z4_mobs_vliegereiland_2", new int[]{2325, 71, -670, 7});
        STANDAARD.put("z4_mobs_vliegereiland_3", new int[]{2275, 65, -660, 6});
        STANDAARD.put("z4_mobs_bloemeneiland_1", new int[]{2062, 70, -380, 6});
        STANDAARD.put("z4_mobs_bloemeneiland_2", new int[]{2112, 70, -425, 6});
        STANDAARD.put("z4_mobs_mysterie_1", new int[]{2480, 78, -330, 8});
        STANDAARD.put("z4_mobs_mysterie_2", new int[]{2495, 77, -335, 6});
        STANDAARD.put("z4_mobs_mysterie_3", new int[]{2462, 76, -325, 6});
        STANDAARD.put("z4_mobs_rotsjes_1", new int[]{2350, 69, -585, 4});
        STANDAARD.put("z4_mobs_rotsjes_2", new int[]{2240, 63, -640, 5});
        STANDAARD.put("z4_mobs_rotsjes_3", new int[]{1790, 68, -610, 4});
        // De wrakplekken hebben een hoogteband (minY, maxY).
        STANDAARD.put("z4_mobs_wrak_1", new int[]{2175, 57, -700, 3, 54, 62});
        STANDAARD.put("z4_mobs_wrak_2", new int[]{2165, 57, -700, 3, 54, 62});
        STANDAARD.put("z4_mobs_wrak_3", new int[]{2155, 57, -700, 2, 54, 62});
        STANDAARD.put("z4_mobs_wrak_4", new int[]{2172, 67, -701, 3, 65, 72});
    }

    /** Andere POI-namen om te proberen als de eigen id geen plek oplevert. */
    private static final Map<String, String> POI_ALIAS = Map.of(
            "z4_mobs_wrak_1", "wrak_ruim",
            "z4_mobs_wrak_2", "wrak_kombuis",
            "z4_mobs_wrak_3", "wrak_knuffelkooi",
            "z4_mobs_wrak_4", "wrak_ingang");

    /** Levelbereik (min, max) per eiland. */
    private static final Map<String, int[]> LEVELS = Map.of(
            "koraalbaai", new int[]{53, 54},
            "vliegereiland", new int[]{52, 53},
            "bloemeneiland", new int[]{51, 52},
            "mysterie", new int[]{55, 56},
            "rotsjes", new int[]{50, 52},
            "wrak", new int[]{54, 55});

    /** Of de regio's de posities uit {@code Z4WereldPlekken} gebruiken; bijgewerkt door {@link #regios()}. */
    public static boolean echt;

    @javax.annotation.Nullable
    private static java.lang.reflect.Method wereldPlek;
    private static boolean gezocht;

    /** De positie van POI {@code naam} uit {@code Z4WereldPlekken}, of null als die er niet is. */
    @javax.annotation.Nullable
    public static net.minecraft.core.BlockPos wereld(String naam) {
        // The lookup runs once. gezocht is set before the attempt, so a missing class or method
        // stays cached as null and is never retried.
        if (!gezocht) {
            gezocht = true;
            try {
                Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken");
                wereldPlek = c.getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                wereldPlek = null;
            }
        }
        if (wereldPlek == null) {
            return null;
        }
        try {
            // The reflected method is called as static. A BlockPos, or an int array of at least 3
            // entries, gives a position; anything else, including an exception, gives null.
            Object o = wereldPlek.invoke(null, naam);
            if (o instanceof net.minecraft.core.BlockPos b) {
                return b;
            }
            if (o instanceof int[] a && a.length >= 3) {
                return new net.minecraft.core.BlockPos(a[0], a[1], a[2]);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /** De regio's, met de echte POI-posities waar die er zijn. */
    public static List<Regio> regios() {
        var l = new ArrayList<Regio>();
        boolean alleEcht = true;
        for (var e : STANDAARD.entrySet()) {
            var s = e.getValue();
            var w = wereld(e.getKey());
            // The alias is only tried when the region's own id gives no position.
            if (w == null && POI_ALIAS.containsKey(e.getKey())) {
                w = wereld(POI_ALIAS.get(e.getKey()));
            }
            // A region counts as real when its POI was found, or whenever the reflected method
            // exists at all. With the method present, a region that falls back to its placeholder
            // coordinates still counts.
            alleEcht &= w != null || Z4WezensPlekken.wereldPlek != null;
            // Only the centre comes from the world. Radius and height band always come from
            // STANDAARD.
            var c = w != null ? w : new net.minecraft.core.BlockPos(s[0], s[1], s[2]);
            // The island is the part between "z4_mobs_" and the last underscore; for example,
            // "z4_mobs_koraalbaai_3" gives "koraalbaai". Every island name must have an entry in
            // LEVELS.
            var eiland = e.getKey().substring("z4_mobs_".length(), e.getKey().lastIndexOf('_'));
            int[] lv = LEVELS.get(eiland);
            // Only 6-entry arrays carry a height band. With 4 entries, height stays unbounded at
            // MIN_VALUE and MAX_VALUE.
            l.add(new Regio(e.getKey(), c, s[3], eiland, lv[0], lv[1],
                    s.length > 5 ? s[4] : Integer.MIN_VALUE,
                    s.length > 5 ? s[5] : Integer.MAX_VALUE));
        }
        // echt is overwritten on every call.
        echt = alleEcht;
        return l;
    }

    /**
     * De kampvuren uit {@code Z4WereldPlekken.KAMPVUREN}; een lege lijst zolang die er niet zijn.
     */
    @SuppressWarnings("unchecked")
    public static List<net.minecraft.core.BlockPos> kampvuren() {
        try {
            Object o = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken")
                    .getField("KAMPVUREN").get(null);
            if (o instanceof List<?> l) {
                // The list elements are not checked here.
                return (List<net.minecraft.core.BlockPos>) l;
            }
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return List.of();
        }
        return List.of();
    }

    public static boolean inZone(double x, double z) {
        // All bounds are inclusive.
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }

    /** Of de plek binnen de zone in een van de veilige zones ligt. */
    public static boolean veilig(double x, double y, double z) {
        // Nothing outside the zone counts as safe, and y has no effect on the result.
        if (!inZone(x, z)) {
            return false;
        }
        for (var v : VEILIG) {
            double dx = x - v.x(), dz = z - v.z();
            // Compares squared distances, with the boundary included.
            if (dx * dx + dz * dz <= (double) v.straal() * v.straal()) {
                return true;
            }
        }
        return false;
    }

    /** Het eiland van de dichtstbijzijnde plek binnen 70 blokken, of null. */
    @javax.annotation.Nullable
    public static String eilandBij(double x, double z) {
        String best = null;
        // Starts at 70 squared (4900). With the strict comparison, a region exactly 70 blocks away
        // is left out, and ties keep the first region in STANDAARD order.
        double bd = 70.0 * 70.0;
        for (var r : regios()) {
            // Using the centre's own height keeps height from changing which region is nearest.
            double d = r.centrum().distToCenterSqr(x, r.centrum().getY(), z);
            if (d < bd) {
                bd = d;
                best = r.eiland();
            }
        }
        return best;
    }

    /** De eilanden voor {@code /z4wezens tp}: per eiland twee blokken boven zijn eerste plek. */
    public static Map<String, net.minecraft.core.BlockPos> eilanden() {
        var m = new LinkedHashMap<String, net.minecraft.core.BlockPos>();
        for (var r : regios()) {
            // putIfAbsent keeps each island's first region in STANDAARD order; for example,
            // koraalbaai uses koraalbaai_1.
            m.putIfAbsent(r.eiland(), r.centrum().above(2));
        }
        return m;
    }
}

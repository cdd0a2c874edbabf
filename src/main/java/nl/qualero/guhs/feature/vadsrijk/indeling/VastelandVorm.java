/*
 * Flat geometry for the eastern mainland on the x/z plane; height matters only inside the mountain
 * ring. A column's distance to the basin centre decides whether it lies in the basin (below
 * BINNEN), on the ring (BINNEN to BUITEN) or beyond it. A Gang opens the ring up to its dak
 * height. vrij, verboden and biome combine the area box, the Keizerrijk circle, the ring and the
 * gangs.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling;

import java.util.List;

import javax.annotation.Nullable;

/**
 * De vorm van het vasteland ten oosten van zone 6 en 7: het bekken van het Piep Paradijs binnen een
 * bergring rond (4950, -1380), de gangen en de pas door die ring, het Keizerrijk rond (6250, -3150) en
 * de biomen daartussen. Alles is vlakke meetkunde op x/z, behalve de ring, die boven de gangen dicht is.
 *
 * <p>De maten volgen de vaste plekken die de rest van het rijk noemt: de kam van de ring op
 * (4950, -1774), de west-ingang op (4400, -1399), de tunnel in het zuiden door (4950, -1000), de pas
 * op (5170, -1730) en de poort van het Keizerrijk op (6085, -2670).
 */
public final class VastelandVorm {

    private VastelandVorm() {}

    /** Midden van het bekken. */
    public static final double MIDDEN_X = 4950, MIDDEN_Z = -1380;
    /** Binnenrand en buitenrand van de bergring; de kam ligt halverwege. */
    public static final double BINNEN = 330, BUITEN = 460;

    /** Midden en straal van het Keizerrijk. */
    public static final double KEIZER_X = 6250, KEIZER_Z = -3150, KEIZER_R = 420;

    /** Grenzen van het vasteland. */
    static final double MIN_X = 3330, MAX_X = 6900, MIN_Z = -3450, MAX_Z = -300;

    /**
     * Een gang door de bergring: een lijn van punten met een halve breedte; onder {@code dak} is de
     * ring daar open.
     */
    public record Gang(String id, int[] xs, int[] zs, double half, int dak) {
        /** Ligt (x, z) binnen de halve breedte van de lijn? */
        public boolean bevat(double x, double z) {
            for (int i = 0; i + 1 < xs.length; i++) {
                // Each pair of neighbouring points forms a segment. For tunnel_w, (4500, -1405)
                // lies 6 from its line and counts at half width 6.
                if (afstand(x, z, xs[i], zs[i], xs[i + 1], zs[i + 1]) <= half) return true;
            }
            // A single point acts as a circle of radius half, and with no points nothing matches.
            return xs.length == 1 && Math.hypot(x - xs[0], z - zs[0]) <= half;
        }

        /** Ligt (x, y, z) in de gang: binnen de halve breedte en onder het dak? */
        public boolean bevat(double x, double y, double z) {
            return y < dak && bevat(x, z);
        }
    }

    /** De gangen en de pas door de bergring. */
    public static final List<Gang> GANGEN = List.of(
            new Gang("tunnel_w", new int[] {4400, 4640}, new int[] {-1399, -1399}, 6, 80),
            new Gang("tunnel_w_beek", new int[] {4400, 4640}, new int[] {-1399, -1399}, 2, 80),
            new Gang("tunnel_z", new int[] {4950, 4950}, new int[] {-1060, -900}, 6, 90),
            new Gang("pas", new int[] {5100, 5240}, new int[] {-1640, -1820}, 12, 140));

    /** Afstand van (x, z) tot het lijnstuk (ax, az)-(bx, bz). */
    static double afstand(double x, double z, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az, l = dx * dx + dz * dz;
        // t is the point's projection onto the segment, clamped to 0..1 so points beyond an end
        // are measured to that end. A zero-length segment uses its start point.
        double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l));
        return Math.hypot(x - (ax + t * dx), z - (az + t * dz));
    }

    /** Op het vasteland (land of nevel), los van zone 6 en 7 eromheen. */
    public static boolean inGebied(double x, double z) {
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }

    /** De bergring op deze kolom: {afstand tot het midden, binnenrand, buitenrand}. */
    public static double[] ring(double x, double z) {
        // Callers use index 0; the two radii are always the fixed constants.
        return new double[] {Math.hypot(x - MIDDEN_X, z - MIDDEN_Z), BINNEN, BUITEN};
    }

    /** In het Keizerrijk? */
    public static boolean inKeizer(double x, double z) {
        return Math.hypot(x - KEIZER_X, z - KEIZER_Z) < KEIZER_R;
    }

    @Nullable
    static Gang gang(double x, double z) {
        // The first match in list order wins, so tunnel_w is returned before the narrower
        // tunnel_w_beek on the same line.
        for (Gang g : GANGEN) if (g.bevat(x, z)) return g;
        return null;
    }

    /** In de (dichte) bergring: op de ring, maar niet in een gang of de pas onder z'n dak. */
    public static boolean inRing(double x, double y, double z) {
        double d = ring(x, z)[0];
        // Both edges are inclusive: a distance of exactly 330 or 460 is on the ring.
        if (d < BINNEN || d > BUITEN) return false;
        Gang g = gang(x, z);
        // For example, (4600, -1399) lies about 350.5 from the centre and inside tunnel_w. At y 70
        // it is open; at y 80 or above it is ring.
        return g == null || y >= g.dak();
    }

    /** Begaanbaar vasteland op deze kolom: niet in het Keizerrijk en niet op de ring buiten de gangen. */
    public static boolean vrij(double x, double z) {
        if (!inGebied(x, z) || inKeizer(x, z)) return false;
        double d = ring(x, z)[0];
        // Ignores height: any column inside a gang counts as passable, even though inRing treats
        // the part above its dak as solid.
        return d < BINNEN || d > BUITEN || gang(x, z) != null;
    }

    /** Verboden: het Keizerrijk en de dichte bergring. */
    public static boolean verboden(double x, double y, double z) {
        // Outside the mainland box, nothing is forbidden here, whatever the coordinates.
        return inGebied(x, z) && (inKeizer(x, z) || inRing(x, y, z));
    }

    /** Het biome van het vasteland op deze kolom, of null buiten het vasteland. */
    @Nullable
    public static String biome(double x, double z) {
        if (!inGebied(x, z)) return null;
        // The Keizerrijk check comes first, so its circle overrides every ring-based biome.
        if (inKeizer(x, z)) return "vl_keizerrijk";
        double d = ring(x, z)[0];
        if (d < BINNEN) return "vl_paradijs";
        if (d <= BUITEN) return "vl_paradijsbergen";
        // Beyond the ring, columns west of x 4490 are niemandsland. For example, (4000, -1000) is
        // about 1023 from the centre and lands here.
        if (x < MIDDEN_X - BUITEN) return "vl_niemandsland";
        // The rest splits by z: above -1380 gives zone a, above -2800 zone b, and anything lower
        // zone c.
        if (z > MIDDEN_Z) return "vl_kieszone_a";
        if (z > -2800) return "vl_kieszone_b";
        return "vl_kieszone_c";
    }
}

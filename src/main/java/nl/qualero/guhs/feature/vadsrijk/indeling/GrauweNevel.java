package nl.qualero.guhs.feature.vadsrijk.indeling;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * De grauwe nevel: het vastland bestaat uit speelbare gebieden, en wat daarbuiten ligt
 * is nevel. Gebieden van zones die nog niet open zijn tellen niet mee, en het bekken
 * van het Piep Paradijs telt alleen als het paradijs open is.
 */
public final class GrauweNevel {

    /** Extra ruimte rond de vrije gebieden van de zones. */
    public static final double MARGE = 48;
    /**
     * DIEPTE is not read anywhere in this class.
     */
    public static final double DIEPTE = 20;
    /** Of het Piep Paradijs standaard open is. */
    public static final boolean PARADIJS_OPEN = true;

    private GrauweNevel() {}

    /** Of de nevel aan staat. */
    public static volatile boolean aan = true;
    /** Hoogste open zone: gebieden van hogere zones blijven dicht. */
    public static volatile java.util.function.IntSupplier OPEN = () -> 7;
    /** Of het Piep Paradijs open is. */
    public static volatile boolean paradijsOpen = PARADIJS_OPEN;
    public static volatile boolean opsVrij = true;

    /** Stuk speelbare grond. */
    public interface Gebied {
        String id();

        /** Positief = op speelbare grond, hoe ver van de rand (in blokken); negatief = in/achter de nevel. */
        double diepte(double x, double z);
    }

    /** Ovaal gebied, zacht aflopend van midden tot rand. */
    public record Ellips(String id, double cx, double cz, double rx, double rz) implements Gebied {
        /**
         * This is a power-4 superellipse, scaled by the smaller radius, so it is not a true
         * distance. It gives min(rx, rz) at the centre, 0 on the rim and a negative value outside.
         * For example, with rx=100 and rz=50, a point 50 along x gives (1-0.5)*50 = 25.
         */
        public double diepte(double x, double z) {
            double dx = Math.abs(x - cx) / rx;
            double dz = Math.abs(z - cz) / rz;
            // maat < 1 = binnen de ovaal; vierde macht maakt de rand steiler dan rond.
            return (1 - Math.pow(dx * dx * dx * dx + dz * dz * dz * dz, 0.25)) * Math.min(rx, rz);
        }
    }

    /** Grondvlak tussen de lijnen in (stip voor stip). */
    public record Veelhoek(String id, int[] xs, int[] zs) implements Gebied {
        public double diepte(double x, double z) {
            boolean binnen = false;
            double dichtbij = Double.MAX_VALUE;
            // This is an even-odd ray cast. j trails i, so the last vertex joins back to the first
            // and the shape is always closed.
            for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                // Horizontal edges never pass this test, so the division below never has a zero
                // denominator.
                if ((zs[i] > z) != (zs[j] > z)
                        && x < (double) (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i]) {
                    binnen = !binnen;
                }
                dichtbij = Math.min(dichtbij, segAfstand(x, z, xs[j], zs[j], xs[i], zs[i]));
            }
            // The result is the distance to the nearest edge, signed by inside or outside. Empty
            // arrays give -Double.MAX_VALUE.
            return binnen ? dichtbij : -dichtbij;
        }
    }

    /** Smalle gang langs een lijn. */
    public record Weg(String id, int[] xs, int[] zs, double half) implements Gebied {
        public double diepte(double x, double z) {
            double dichtbij = Double.MAX_VALUE;
            // The line stays open, with no closing segment. Fewer than two points leave dichtbij
            // at MAX_VALUE, so the gang never counts.
            for (int i = 0; i + 1 < xs.length; i++) {
                dichtbij = Math.min(dichtbij,
                        segAfstand(x, z, xs[i], zs[i], xs[i + 1], zs[i + 1]));
            }
            // For example, with half 22 and a point 10 blocks from the line, the result is 12.
            return half - dichtbij;
        }
    }

    /** Rechthoekig vak langs de assen. */
    public record Vak(String id, double minX, double minZ, double maxX, double maxZ) implements Gebied {
        public double diepte(double x, double z) {
            double dx = Math.max(minX - x, x - maxX);
            double dz = Math.max(minZ - z, z - maxZ);
            // Inside, this is the distance to the nearest edge. Outside, it is the negated
            // distance to the box: for a box 0..100, the point (103, 104) gives -5.
            return dx <= 0 && dz <= 0 ? -Math.max(dx, dz)
                    : -Math.hypot(Math.max(dx, 0), Math.max(dz, 0));
        }
    }

    /**
     * Het bekken van het Piep Paradijs: alleen speelbaar als het paradijs open is.
     */
    public record Kom(String id) implements Gebied {
        public double diepte(double x, double z) {
            // -Double.MAX_VALUE never beats any other area, so a closed basin simply drops out.
            return paradijsOpen ? open(x, z) : -Double.MAX_VALUE;
        }

        public double open(double x, double z) {
            double dx = x - 4950.0;
            // Dividing z by 0.96 shrinks the circle along z. The radius is 410 along x and about
            // 394 along z.
            double dz = (z - -1380.0) / 0.96;
            return 410.0 - Math.hypot(dx, dz);
        }
    }

    static double segAfstand(double x, double z, double ax, double az, double bx, double bz) {
        double vx = bx - ax, vz = bz - az;
        double l2 = vx * vx + vz * vz;
        // A zero-length segment (both ends equal) has l2 = 0, so t is fixed at 0 and the result is
        // the distance to that point, with no division by zero. Otherwise t is clamped to the
        // segment.
        double t = l2 <= 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / l2));
        double px = ax + t * vx - x, pz = az + t * vz - z;
        return Math.sqrt(px * px + pz * pz);
    }

    /** Rechthoek rond een zone, met marge. */
    public static Gebied vak(VadsrijkZones.Zone z, double marge) {
        // vanaf reads the zone number from the start of an id. This box therefore follows its zone
        // only if z.id itself starts with z and that number.
        return new Vak(z.id + "_vak",
                z.minX - marge, z.minZ - marge, z.maxX + marge, z.maxZ + marge);
    }
    /** Ovaal rond het vrije gebied van een zone. */
    public static Gebied zone(String id) {
        // zone is called from the static initializer, so a missing free area makes class
        // initialization fail.
        for (Barrieres.Vrij v : Barrieres.VRIJ) {
            if (v.zone().equals(id)) {
                return new Ellips(id, v.cx(), v.cz(), v.rx() + MARGE, v.rz() + MARGE);
            }
        }
        throw new IllegalArgumentException("no free area " + id);
    }
    /** Het grondvlak tussen de lijnen in (stip voor stip). */
    public static Gebied veelhoek(String id, int... stippen) {
        // Numbers are read as x,z pairs. An odd trailing number is dropped.
        int[] xs = new int[stippen.length / 2];
        int[] zs = new int[stippen.length / 2];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = stippen[2 * i];
            zs[i] = stippen[2 * i + 1];
        }
        return new Veelhoek(id, xs, zs);
    }
    public static Gebied weg(String id, double half, int... stippen) {
        // The cast holds because veelhoek always returns a Veelhoek.
        Veelhoek v = (Veelhoek) veelhoek(id, stippen);
        return new Weg(id, v.xs(), v.zs(), half);
    }
    private static void gang(List<Gebied> l, String id) {
        for (VastelandVorm.Gang g : VastelandVorm.GANGEN) {
            if (g.id().equals(id)) {
                // Every corridor with this id is added, each widened by 4 blocks. An id with no
                // corridor adds nothing and raises no error. The "gang_" prefix means vanaf gives
                // 0, except for the case it handles separately.
                l.add(new Weg("gang_" + id, g.xs(), g.zs(), g.half() + 4));
            }
        }
    }

    /** Alle speelbare gebieden. */
    public static final List<Gebied> SPEELBAAR;

    static {
        // The order of areas only changes how soon diepte can stop, and which value above 64 it
        // returns.
        List<Gebied> l = new ArrayList<>();
        l.add(zone("z6"));
        l.add(vak(VadsrijkZones.Zone.Z6, 24));
        l.add(zone("z7"));
        l.add(vak(VadsrijkZones.Zone.Z7, 24));
        l.add(veelhoek("z6_zuidkust", 3136,-760, 4250,-760, 4330,-600, 4330,-100, 3136,-100));
        l.add(veelhoek("z7_westkust", 3136,-1700, 3600,-1700, 3600,-2640, 3136,-2640));
        l.add(veelhoek("niemandsland_6_7", 3136,-1000, 3136,-1720, 3520,-1720, 4000,-1720, 4470,-1690, 4560,-1560, 4560,-1250, 4470,-1150, 4330,-1080, 4330,-800, 3800,-800, 3800,-1000));
        l.add(new Kom("paradijs"));
        gang(l, "tunnel_w");
        gang(l, "tunnel_w_beek");
        l.add(weg("weg_saffraan_a", 22, 4250,-750, 4296,-742, 4480,-668, 4650,-600));
        l.add(weg("weg_oostweg", 22, 4480,-1880, 4540,-1882, 4640,-1960, 4790,-2060));
        l.add(weg("weg_vadswatt_c", 22, 4482,-2400, 4520,-2510, 4560,-2625, 4600,-2745));
        l.add(zone("z8"));
        l.add(vak(VadsrijkZones.Zone.Z8, 24));
        l.add(veelhoek("z8_overgang", 4240,-860, 4570,-860, 4570,-40, 4240,-40));
        l.add(veelhoek("z8_zuidkust", 4240,-120, 5860,-120, 5860,230, 4240,230));
        gang(l, "tunnel_z");
        l.add(zone("z9"));
        l.add(vak(VadsrijkZones.Zone.Z9, 24));
        // The list is unmodifiable. The gametests require the ids to be unique.
        SPEELBAAR = List.copyOf(l);
    }

    /** Zone waarmee een gebied opengaat; 0 = altijd open. */
    public static int vanaf(String id) {
        // This corridor id has no leading zone number, so it is tied to zone 8 by hand.
        if (id.equals("gang_tunnel_z")) return 8;
        int n = 0;
        // Digits are read straight after a leading z. For example, "z6_zuidkust" gives 6, which
        // returns 0. "z8_overgang" gives 8. Ids not starting with z, such as "paradijs", give 0.
        for (int i = 1; id.startsWith("z") && i < id.length()
                && Character.isDigit(id.charAt(i)); i++) {
            n = n * 10 + (id.charAt(i) - '0');
        }
        return n > 7 ? n : 0; // zones tot en met zeven zijn altijd open
    }

    /** Dicht zolang de zone van het gebied nog niet open is. */
    public static boolean dicht(String id) {
        int n = vanaf(id);
        return n > 0 && n > OPEN.getAsInt();
    }

    /** Grootste diepte langs alle open gebieden: positief = op speelbare grond (hoe ver van de rand), negatief = in/achter de nevel. */
    public static double diepte(double x, double z) {
        // With every area closed, the result stays -Double.MAX_VALUE.
        double best = -Double.MAX_VALUE;
        for (Gebied g : SPEELBAAR) {
            if (dicht(g.id())) continue; // dichte gebieden tellen niet mee
            double d = g.diepte(x, z);
            if (d > best) {
                best = d;
                // After the early return the result is above 64, but it may not be the largest
                // depth.
                if (d > 64) return d; // ver op een veilige plek: verder zoeken doet er niet toe
            }
        }
        return best;
    }

    /**
     * Hetzelfde, maar het bekken van het Piep Paradijs telt altijd als open.
     */
    public static double diepteZicht(double x, double z) {
        double best = -Double.MAX_VALUE;
        for (Gebied g : SPEELBAAR) {
            if (dicht(g.id())) continue;
            // Only the basin ignores paradijsOpen here. Zone gating still applies.
            double d = g instanceof Kom k ? k.open(x, z) : g.diepte(x, z);
            if (d > best) {
                best = d;
                if (d > 64) return d;
            }
        }
        return best;
    }

    public static boolean inNevel(double x, double z) {
        // All three must hold. With aan false, no spot is ever in the nevel.
        return aan && VastelandVorm.inGebied(x, z) && diepte(x, z) < 0;
    }

    /**
     * Richting terug de speelbare grond in; {0, 0} als er geen helling is.
     */
    public static double[] terugRichting(double x, double z) {
        // helling van de dieptemeter: wijst richting speelbare grond.
        double gx = diepte(x + 2, z) - diepte(x - 2, z);
        // This is a central difference over 4 blocks per axis. Where every area is closed, both
        // depths are -MAX_VALUE and the difference is 0.
        double gz = diepte(x, z + 2) - diepte(x, z - 2);
        double l = Math.hypot(gx, gz);
        return l < 1e-6 ? new double[] {0, 0} : new double[] {gx / l, gz / l};
    }

    /**
     * Een punt op speelbare grond (bij benadering), in hooguit twaalf stappen langs de helling.
     */
    public static double[] terugPunt(double x, double z, double binnen) {
        // The loop may end before reaching depth binnen: after 12 steps, or on a flat slope. The
        // last point is returned either way.
        for (int i = 0; i < 12; i++) {
            double d = diepte(x, z);
            if (d >= binnen) break;
            double[] r = terugRichting(x, z);
            if (r[0] == 0 && r[1] == 0) break;
            // minstens vier blokken per stap
            double stap = Math.max(4.0, binnen - d);
            x += r[0] * stap;
            z += r[1] * stap;
        }
        return new double[] {x, z};
    }

    /** Dicht paradijs op deze plek? */
    public static boolean paradijsDicht(double x, double y, double z) {
        // y is not used.
        return !paradijsOpen && inParadijs(x, z);
    }

    /** Binnen de ring van het Piep Paradijs? */
    public static boolean inParadijs(double x, double z) {
        // This is a cheap square test around the basin centre, done before calling
        // VastelandVorm.ring.
        if (Math.abs(x - 4950) > 550 || Math.abs(z - -1380) > 550) return false;
        double[] r = VastelandVorm.ring(x, z);
        return r[0] < r[2] - 20.0;
    }

    /** Uitgang van het paradijs: het begin van de westgang. */
    public static double[] paradijsUitgang() {
        for (VastelandVorm.Gang g : VastelandVorm.GANGEN) {
            // Adding 0.5 puts the point in the middle of the block. The fixed point below is used
            // when no tunnel_w corridor exists.
            if (g.id().equals("tunnel_w")) return new double[] {g.xs()[0] + 0.5, g.zs()[0] + 0.5};
        }
        return new double[] {4400.5, -1398.5};
    }
}

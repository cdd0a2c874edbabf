/*
 * Builds a closed loop through x/z points as a Catmull-Rom spline and samples it into a polyline
 * with running arc length. It then turns elapsed ticks into a position and heading on that loop.
 * Each cycle is a pause at the stop, then a swim that speeds up, cruises and slows down to cover
 * the loop once. Distances given to punt and yaw count from the stop point.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.dieren;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class DobberRoute {

    /**
     * Cruise speed in blocks per tick; PAUZE and AANLOOP are tick counts for the stop and for each
     * speed ramp.
     */
    public static final double SNELHEID = 0.1;
    public static final int PAUZE = 600;
    public static final int AANLOOP = 80;

    private static final int STAPPEN = 24;

    private final double[] xs;
    private final double[] zs;
    /**
     * Running arc length per sample: cum[0] is 0, the last entry equals lengte, and values never
     * decrease, which the search in punt needs.
     */
    private final double[] cum;
    private final double lengte;
    private final double halte;
    public static DobberRoute get() {
        if (standaard == null) standaard = new DobberRoute(Z4DierenPlekken.DOBBER_ROUTE, 1);
        return standaard;
    }
    private static DobberRoute standaard;

    /**
     * Needs at least one point holding x at index 0 and z at index 1; with none, floorMod by zero
     * throws. Neighbours wrap, so the last segment returns to the first point.
     */
    public DobberRoute(double[][] punten, int haltePunt) {
        int n = punten.length;
        xs = new double[n * STAPPEN + 1];
        zs = new double[n * STAPPEN + 1];
        cum = new double[n * STAPPEN + 1];

        for (int i = 0; i < n; i++) {
            double[] p0 = punten[Math.floorMod(i - 1, n)];
            double[] p1 = punten[i];
            double[] p2 = punten[(i + 1) % n];
            double[] p3 = punten[(i + 2) % n];
            for (int s = 0; s < STAPPEN; s++) {
                // At t = 0 cr returns p1, so sample i*STAPPEN sits on input point i, which is why
                // halte can be read straight from cum.
                double t = s / (double) STAPPEN;
                xs[i * STAPPEN + s] = cr(p0[0], p1[0], p2[0], p3[0], t);
                zs[i * STAPPEN + s] = cr(p0[1], p1[1], p2[1], p3[1], t);
            }
        }
        // Closing sample repeats the first so the last segment's length is counted in lengte.
        xs[n * STAPPEN] = xs[0];
        zs[n * STAPPEN] = zs[0];
        for (int i = 1; i < cum.length; i++) {
            cum[i] = cum[i - 1] + Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
        }
        lengte = cum[cum.length - 1];
        halte = cum[Math.floorMod(haltePunt, n) * STAPPEN];
    }

    private static double cr(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * ((2 * p1) + (-p0 + p2) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    public double lengte() {
        return lengte;
    }

    /**
     * Cruise time rounded up plus AANLOOP, since the two ramps each cover half what full speed
     * would; lengte 100 gives 1000 + 80 = 1080.
     */
    public int zwemTicks() {
        return (int) Math.ceil(lengte / SNELHEID) + AANLOOP;
    }

    public int cyclus() {
        return PAUZE + zwemTicks();
    }

    public double inCyclus(double tijd) {
        double c = cyclus();
        // Maps negative times into [0, c) too: -10 with c 1680 gives 1670.
        return ((tijd % c) + c) % c;
    }

    public boolean wacht(double tijd) {
        return inCyclus(tijd) < PAUZE;
    }

    /**
     * Speeding up covers v*s²/(2*AANLOOP): s 40 gives 1.0, s 80 gives 4.0, matching the cruise
     * formula there. The slowdown mirrors this back from lengte so the lap ends at the stop.
     */
    public double afstand(double levensduur) {
        double t = inCyclus(levensduur);
        if (t < PAUZE) return 0;
        double s = t - PAUZE;
        if (s < AANLOOP) {
            return SNELHEID * s * s / (2 * AANLOOP);
        }
        if (s > zwemTicks() - AANLOOP) {
            double resterend = Math.max(0, zwemTicks() - s);
            double vanRand = SNELHEID * resterend * resterend / (2 * AANLOOP);
            return Math.max(0, lengte - vanRand);
        }
        return SNELHEID * AANLOOP / 2.0 + SNELHEID * (s - AANLOOP);
    }

    public Vec3 punt(double afstand) {
        // Wraps into [0, lengte), so negative distances such as yaw's near the stop still land on
        // the loop.
        double d = ((halte + afstand) % lengte + lengte) % lengte;
        int lo = 0, hi = cum.length - 1;
        // Finds the last sample whose running length is at most d.
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (cum[m] <= d) lo = m;
            else hi = m;
        }
        double span = cum[hi] - cum[lo];
        // Repeated samples give a zero span, which would otherwise divide by zero.
        double alpha = span < 1e-9 ? 0 : (d - cum[lo]) / span;
        return new Vec3(Mth.lerp(alpha, xs[lo], xs[hi]), 0, Mth.lerp(alpha, zs[lo], zs[hi]));
    }

    public float yaw(double afstand) {
        // Heading of the chord 1.5 blocks behind to ahead, as Minecraft yaw where 0 faces +z,
        // hence -dx first in atan2.
        Vec3 a = punt(afstand - 1.5);
        Vec3 b = punt(afstand + 1.5);
        return (float) Math.toDegrees(Math.atan2(-(b.x - a.x), b.z - a.z));
    }

    public Vec3 halte() {
        return punt(0);
    }
}

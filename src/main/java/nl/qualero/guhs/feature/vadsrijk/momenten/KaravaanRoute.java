package nl.qualero.guhs.feature.vadsrijk.momenten;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** De vaste lijn + de tussenstops van de karavaan. */
public final class KaravaanRoute {

    /** Tussenstop op de lijn: index van het punt, naam en wachttijd in ticks. */
    public record Stop(int index, String id, int ticks) {}

    private final List<Vec3> punten;
    private final List<Stop> stops;
    /**
     * Only X and Z count, so height changes along the route add no length; cumulative[0] stays 0.
     */
    private final double[] cumulative;          // afstand (XZ) tot punt i, vanaf het begin

    public KaravaanRoute(List<Vec3> punten, List<Stop> stops) {
        this.punten = List.copyOf(punten);
        this.stops = List.copyOf(stops);
        cumulative = new double[punten.size()];
        for (int i = 1; i < punten.size(); i++) {
            Vec3 a = punten.get(i - 1), b = punten.get(i);
            // Example: the first two corners differ by 3 in X and 32 in Z, giving sqrt(1033),
            // about 32.14 blocks.
            cumulative[i] = cumulative[i - 1] + Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.z - a.z) * (b.z - a.z));
        }
    }

    /* Hoekpunten van de route in blokcoördinaten. */
    private static final int[][] HOEKEN = {
            {90, 65, 466}, {93, 65, 434}, {93, 65, 412}, {95, 65, 410}, {94, 66, 394},
            {97, 66, 380}, {96, 64, 332}, {99, 66, 302}, {96, 64, 266}, {93, 64, 262},
            {91, 64, 229}, {93, 64, 216}, {103, 64, 192}, {103, 64, 162}, {128, 64, 137},
            {131, 64, 131}, {126, 64, 113}, {123, 64, 109}, {123, 64, 87}, {109, 64, 84},
            {36, 64, 84}, {19, 64, 67}, {8, 64, 66}, {1, 64, 70}, {-3, 64, 70},
            {-17, 64, 56}, {-17, 65, 53}, {-24, 65, 46}, {-32, 66, 46}, {-58, 65, 21},
            {-141, 65, 20}, {-190, 65, 31}, {-198, 65, 35}, {-220, 65, 14}, {-223, 65, 15}};

    /** De route door {@link #HOEKEN}, met haar stops. */
    public static final KaravaanRoute ZONE1 = maak();

    private static KaravaanRoute maak() {
        List<Vec3> p = new ArrayList<>();
        // The +0.5 centres each point in its block; Y is kept as given.
        for (int[] h : HOEKEN) p.add(new Vec3(h[0] + 0.5, h[1], h[2] + 0.5));
        return new KaravaanRoute(p, List.of(
                new Stop(0, "haven", 1200),
                new Stop(7, "kustpad", 600),
                new Stop(23, "zwamzoet", 1500),
                new Stop(p.size() - 1, "sporenwoud", 1200)));
    }

    public double lengte() {
        // Needs at least one point; op, richting and segment need at least two.
        return cumulative[cumulative.length - 1];
    }

    public List<Vec3> punten() {
        return punten;
    }

    public List<Stop> stops() {
        return stops;
    }

    /** Afstand tot punt {@code index}. */
    public double afstandVan(int index) {
        return cumulative[index];
    }

    /** Positie op afstand {@code s} (vastgeklemd op de lijn). */
    public Vec3 op(double s) {
        s = Math.max(0, Math.min(lengte(), s));
        int i = segment(s);
        Vec3 a = punten.get(i), b = punten.get(i + 1);
        double len = cumulative[i + 1] - cumulative[i];
        // A zero-length segment from duplicate points gives f = 0 instead of dividing by zero.
        double f = len <= 0 ? 0 : (s - cumulative[i]) / len;
        return a.lerp(b, f);
    }

    /** Vlakke rijrichting op afstand {@code s}; {@code richting} ±1 keert voor de terugtocht. */
    public Vec3 richting(double s, int richting) {
        s = Math.max(0, Math.min(lengte(), s));
        int i = segment(s);
        Vec3 a = punten.get(i), b = punten.get(i + 1);
        Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
        // A segment with no horizontal length falls back to +Z.
        d = d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d.normalize();
        return richting >= 0 ? d : d.scale(-1);
    }

    private int segment(double s) {
        // An s exactly on a corner selects the segment starting there. An s at or past the end
        // selects the last segment, so i + 1 is always a valid point.
        for (int i = 0; i < cumulative.length - 2; i++) {
            if (s < cumulative[i + 1]) return i;
        }
        return cumulative.length - 2;
    }

    /** Eerstvolgende stop in de rijrichting (vooruit of achteruit), na {@code s}. */
    @Nullable
    public Stop volgendeStop(double s, int richting) {
        Stop best = null;
        for (Stop st : stops) {
            // Multiplying by richting makes "ahead" positive in both directions. A stop at s
            // itself is skipped, so a stop just left is not chosen again. Returns null when
            // nothing lies ahead.
            double d = (cumulative[st.index()] - s) * richting;
            if (d > 1.0e-6 && (best == null || d < (cumulative[best.index()] - s) * richting)) best = st;
        }
        return best;
    }

    /** Afstand-langs-de-lijn van het punt het dichtst bij {@code (x, z)} (project op segmenten). */
    public double dichtstbij(double x, double z) {
        double beste = 0, bd = Double.MAX_VALUE;
        for (int i = 0; i + 1 < punten.size(); i++) {
            Vec3 a = punten.get(i), b = punten.get(i + 1);
            double vx = b.x - a.x, vz = b.z - a.z;
            double l2 = vx * vx + vz * vz;
            // The projection is clamped to the segment. Squared distances suffice for comparing,
            // and on a tie the earlier segment wins.
            double f = l2 <= 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * vx + (z - a.z) * vz) / l2));
            double px = a.x + f * vx, pz = a.z + f * vz;
            double d = (px - x) * (px - x) + (pz - z) * (pz - z);
            if (d < bd) {
                bd = d;
                beste = cumulative[i] + f * Math.sqrt(l2);
            }
        }
        return beste;
    }
}

package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * De ronde in gangen: de vier standen van het schip en de baan tussen de havens.
 * Geen willekeur — de stand volgt uit de tijd, de periode en de fase van de lijn.
 */
public final class Dienstregeling {

    /** Vier fasen van een ronde: liggen bij A, vliegen naar B, liggen bij B, terugvliegen. */
    public enum Fase {
        LIGT_A,
        VLIEGT_AB,
        LIGT_B,
        VLIEGT_BA;

        public boolean vliegt() {
            return this == VLIEGT_AB || this == VLIEGT_BA;
        }
    }

    /**
     * Waar het schip nú is: positie, richting, fase.
     * {@code inFase} en {@code rest} in ticks.
     */
    public record Stand(Vec3 pos, float yaw, Fase fase, double inFase, double rest) {

        /** De haven waar dit schip ligt of vanaf vliegt. */
        public Lijnen.Haven van(Lijnen.Lijn l) {
            return (fase == Fase.LIGT_A || fase == Fase.VLIEGT_AB) ? l.a() : l.b();
        }

        /** Zijn volgende halte. */
        public Lijnen.Haven naar(Lijnen.Lijn l) {
            return van(l) == l.a() ? l.b() : l.a();
        }
    }

    /**
     * Een vast pad, samengevouwen tot {@link #N} punten langs zijn booglengte.
     * Zo kost het overal even veel — ook in de bochten.
     */
    public static final class Pad {

        static final int N = 900;

        final Vec3[] punten;
        final double lengte;
        final int duur;

        Pad(List<Vec3> pts, int vasteDuur) {
            this.punten = new Vec3[N + 1];
            double[] cum = new double[N + 1];
            Vec3[] ruw = new Vec3[N + 1];
            for (int i = 0; i <= N; i++) {
                ruw[i] = spline(pts, (double) i / N);
                if (i > 0) {
                    cum[i] = cum[i - 1] + ruw[i].distanceTo(ruw[i - 1]);
                }
            }
            this.lengte = cum[N];
            int j = 0;
            // Resample at equal arc-length steps. Because s only grows, j only moves forward and
            // the whole pass is linear in N.
            for (int i = 0; i <= N; i++) {
                double s = lengte * i / N;
                while (j < N - 1 && cum[j + 1] < s) {
                    j++;
                }
                double d = cum[j + 1] - cum[j];
                // A zero-length segment, such as one from repeated control points, would divide by
                // zero, so its start point is used instead.
                double f = d <= 1.0E-9 ? 0.0 : (s - cum[j]) / d;
                punten[i] = ruw[j].lerp(ruw[j + 1], Mth.clamp(f, 0.0, 1.0));
            }
            // With no fixed duration, the duration is the length over VAART, divided by 0.84 and
            // clamped to MIN_DUUR..MAX_DUUR. For 400 blocks: 400 / 0.4 = 1000, then / 0.84 ≈ 1190,
            // which is raised to 1200.
            this.duur = vasteDuur > 0 ? vasteDuur
                : Mth.clamp((int) Math.round((lengte / Lijnen.VAART) / 0.84), Lijnen.MIN_DUUR, Lijnen.MAX_DUUR);
        }

        public double lengte() {
            return lengte;
        }

        public int duur() {
            return duur;
        }

        /** Punt op voortgang {@code u} (0 = vertrekhaven, 1 = aankomsthaven), pal langs het pad. */
        public Vec3 op(double u) {
            // u is clamped, and the index is capped at N - 1, so u = 1 lands exactly on the last
            // point.
            double f = Mth.clamp(u, 0.0, 1.0) * (punten.length - 1);
            int i = Math.min(punten.length - 2, (int) Math.floor(f));
            return punten[i].lerp(punten[i + 1], f - i);
        }
    }

    private static final Map<String, Pad> PADEN = new ConcurrentHashMap<>();

    private Dienstregeling() {}

    /** Het pad, elke kant eigen. */
    public static Pad pad(Lijnen.Lijn l, boolean heen) {
        // The key holds the identity hash of the Lijn. Two lines with the same id but different
        // instances therefore get separate paths. Entries stay until vergeet(). A path computed
        // while plek() still fell back to reserve keeps those positions.
        return PADEN.computeIfAbsent(l.id() + (heen ? ">" : "<") + System.identityHashCode(l),
            k -> new Pad(punten(l, heen), l.vasteDuur()));
    }

    /** Vergeet alle berekende paden. */
    public static void vergeet() {
        PADEN.clear();
    }

    // -- de baan ------------------------------------------------------------

    static List<Vec3> punten(Lijnen.Lijn l, boolean heen) {
        Lijnen.Haven van = heen ? l.a() : l.b();
        Lijnen.Haven naar = heen ? l.b() : l.a();

        // Terug: de via-punten in omgekeerde volgorde, sinusvormig opzij verschoven
        // ten opzichte van de rechte lijn tussen de havens.
        List<Vec3> via = new ArrayList<>(l.via());
        if (!heen) {
            Collections.reverse(via);
            Vec3 a = van.dok();
            Vec3 b = naar.dok();
            Vec3 dir = b.subtract(a);
            Vec3 rechts = new Vec3(-dir.z, 0, dir.x).normalize();
            double breed = l.test() ? 2.0 : 22.0;
            for (int i = 0; i < via.size(); i++) {
                // w is 0 at the ports and 1 midway. With five via points it is 0.5, 0.87, 1, 0.87,
                // 0.5, so the return leg bends up to 22 blocks (2 on test lines) to the right of
                // the straight line.
                double w = Math.sin(Math.PI * (i + 1) / (via.size() + 1));
                via.set(i, via.get(i).add(rechts.scale(breed * w)));
            }
        }

        // There are always at least four points, even with no via points, so spline() has a
        // segment.
        List<Vec3> pts = new ArrayList<>();
        double uit = l.test() ? 3.0 : 26.0;
        // Eerst recht van het dok weg, de uit-richting op en iets omhoog.
        pts.add(van.dok());
        pts.add(van.dok().add(van.uit().scale(uit)).add(0, l.test() ? 1.0 : 5.0, 0));
        pts.addAll(via);
        // En langs de uit-richting van de aankomsthaven het dok weer in.
        pts.add(naar.dok().add(naar.uit().scale(uit)).add(0, l.test() ? 1.0 : 4.0, 0));
        pts.add(naar.dok());
        return pts;
    }

    // -- de ronde -----------------------------------------------------------

    public static int duur(Lijnen.Lijn l) {
        // De langste van beide richtingen, zodat heen en terug even lang duren.
        return Math.max(pad(l, true).duur(), pad(l, false).duur());
    }

    /**
     * De stand van schip {@code k} op lijn {@code l} op elk moment. Een ronde duurt
     * twee perioden: heen, liggen bij B, terug, liggen bij A.
     */
    public static Stand stand(Lijnen.Lijn l, int k, double t) {
        int p = l.periode();
        // Capped at p - 20, so each ship lies in port at least 20 ticks per half.
        int d = Math.min(duur(l), p - 20);
        // A round spans two periods. Ship k is shifted by k periods, so ships 0 and 1 are always
        // in opposite halves: while one flies A→B, the other flies B→A. With p = 3600 and d =
        // 1500: c < 1500 flies to B, c < 3600 lies at B, c < 5100 flies back, and the rest lies at
        // A.
        double c = mod(t - l.fase() + (double) k * p, 2.0 * p);

        if (c < d) {
            return vlucht(l, true, c, d);
        }
        if (c < p) {
            return new Stand(l.b().dok(), yaw(l.b().uit()), Fase.LIGT_B, c - d, p - c);
        }
        if (c < p + d) {
            return vlucht(l, false, c - p, d);
        }
        return new Stand(l.a().dok(), yaw(l.a().uit()), Fase.LIGT_A, c - p - d, 2.0 * p - c);
    }

    /**
     * Stand tijdens de vlucht: positie langs het pad, de boeg vooruit, en aan het
     * eind bijdraaien naar de richting van de aankomsthaven.
     */
    private static Stand vlucht(Lijnen.Lijn l, boolean heen, double c, int d) {
        Pad pad = pad(l, heen);
        double x = Mth.clamp(c / d, 0.0, 1.0);
        double u = gemak(x);
        Vec3 pos = pad.op(u);

        // The heading comes from a small step on either side of u. Near-vertical motion has no
        // horizontal heading, so the departing port's direction is used.
        Vec3 voor = pad.op(Math.min(1.0, u + 0.004)).subtract(pad.op(Math.max(0.0, u - 0.004)));
        Lijnen.Haven naar = heen ? l.b() : l.a();
        Lijnen.Haven van = heen ? l.a() : l.b();
        float yaw = voor.horizontalDistanceSqr() < 1.0E-6 ? yaw(van.uit()) : yaw(voor);
        // Over het laatste stuk (vanaf 86%) draait hij bij naar de uit-richting van de aankomsthaven.
        double draai = Mth.clamp((x - 0.86) / 0.14, 0.0, 1.0);
        if (draai > 0) {
            // Smoothstep, so the turning rate starts and ends at zero without a jump.
            draai = draai * draai * (3 - 2 * draai);
            float eind = yaw(naar.uit());
            yaw += Mth.wrapDegrees(eind - yaw) * (float) draai;
        }
        return new Stand(pos, Mth.wrapDegrees(yaw), heen ? Fase.VLIEGT_AB : Fase.VLIEGT_BA, c, d - c);
    }

    /** Optrekken en afremmen elk over de helft van dit deel; daartussen gelijkmatige vaart. */
    static final double RAMP = 0.16;

    /**
     * Maps time fraction x to path fraction, with gemak(0) = 0 and gemak(1) = 1. The quadratic
     * ramps meet the linear middle with equal value and slope: at x = 0.08 both give ≈ 0.0435. The
     * cruise speed is 1 / 0.92 ≈ 1.09 times the average.
     */
    static double gemak(double x) {
        double r = RAMP;
        if (x < r / 2) {
            return x * x / r / (1 - r / 2);
        }
        if (x > 1 - r / 2) {
            double y = 1 - x;
            return 1 - y * y / r / (1 - r / 2);
        }
        return (x - r / 4) / (1 - r / 2);
    }

    /** Draaihoek (Minecraft-stijl: 0 = zuid) voor een richting. */
    public static float yaw(Vec3 d) {
        // yaw(h.uit()) gives back the harbour's richting: (0,0,1) gives 0 and (-1,0,0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** Ticks tot het volgende vertrek, vanaf tijd {@code t}. */
    public static int totVertrek(Lijnen.Lijn l, long t) {
        // Departures repeat every period, alternating between the two ships.
        return (int) mod(l.fase() - t, l.periode());
    }

    /** Welk schip ligt er nu bij haven {@code h}, op tijd {@code t} — of −1. */
    public static int schipAan(Lijnen.Lijn l, Lijnen.Haven h, double t) {
        // Each line runs exactly two ships, k = 0 and k = 1.
        for (int k = 0; k < 2; k++) {
            Fase f = stand(l, k, t).fase();
            if (f == (h == l.a() ? Fase.LIGT_A : Fase.LIGT_B)) {
                return k;
            }
        }
        return -1;
    }

    private static double mod(double a, double m) {
        // Java % keeps the sign of the dividend, so negatives are shifted into [0, m).
        double r = a % m;
        return r < 0 ? r + m : r;
    }

    // -- catmull-rom --------------------------------------------------------

    static Vec3 spline(List<Vec3> pts, double u) {
        int n = pts.size() - 1;
        double f = Mth.clamp(u, 0.0, 1.0) * n;
        int i = Math.min(n - 1, (int) Math.floor(f));
        double t = f - i;
        // The end points are repeated as their own outer neighbours, so the curve passes through
        // every point, including the first and last. At least two points are needed.
        Vec3 p0 = pts.get(Math.max(0, i - 1));
        Vec3 p1 = pts.get(i);
        Vec3 p2 = pts.get(i + 1);
        Vec3 p3 = pts.get(Math.min(n, i + 2));
        double t2 = t * t;
        double t3 = t2 * t;
        return p0.scale(-0.5 * t3 + t2 - 0.5 * t)
            .add(p1.scale(1.5 * t3 - 2.5 * t2 + 1))
            .add(p2.scale(-1.5 * t3 + 2 * t2 + 0.5 * t))
            .add(p3.scale(0.5 * t3 - 0.5 * t2));
    }
}

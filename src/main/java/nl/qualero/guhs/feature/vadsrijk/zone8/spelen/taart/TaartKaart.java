package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.phys.Vec3;

/**
 * Welke plekken op de taart bestaan en hoe je er tussen komt. Op elk van de vier lagen
 * liggen punten op een ring op vaste hoeken; kanten lopen langs de ringen en over
 * schuine trappen (zie {@link Trap}) van de ene laag naar de volgende.
 */
public final class TaartKaart {
    /** Stralen van de looprings, van de onderste laag (21,3) tot de top (4,9). */
    public static final double[] RING = {21.3, 15.15, 10.15, 4.9};
    /** Hun hoogte. */
    public static final double[] HOOGTE = {0, 5, 9, 13};
    /** Stralen van de randen van de onderste drie lagen. */
    public static final double[] RAND = {17, 11.9, 6.8};

    /** Het deel van de trapboog dat de looplijn over een trap aflegt. */
    private static final double OP = 0.97;

    /** Punten per ring. */
    private static final int[] PUNTEN = {6, 10, 8, 4};
    /** De hoek waarop de punten van elke ring beginnen. */
    private static final double[] FASE = {0.3, 0.25, 0.2, 0.75};

    /** Binnen- en buitenstraal van de schotel rond de taart. */
    public static final double SCHOTEL_MIN = 19.8;
    /**
     * The dish includes ring 0 (21.3) and the start radius 23.6 used by start().
     */
    public static final double SCHOTEL_MAX = 24.5;

    /** Een plek op of aan de taart. */
    public record Punt(int id, double r, double a, double y, int laag, boolean trap) {
        public Vec3 bij(Vec3 midden) {
            return midden.add(r * Math.cos(a), y, r * Math.sin(a));
        }
    }

    /** Een verbinding tussen twee punten; da is de hoek die hij afdraait. */
    public record Kant(int van, int naar, double da, double lengte) {
    }

    /**
     * Een schuine trap langs de rand van een laag: op straal r, vanaf hoek a0 over een
     * boog, van hoogte y0 naar y1.
     */
    public record Trap(double r, double a0, double boog, double y0, double y1, int laag) {
    }

    /** Vier trappen op de onderste twee lagen, twee op de derde. */
    public static final List<Trap> TRAPPEN = trappen();

    /**
     * Index in PUNT equals Punt.id, because punt() appends and uses the old size as id. KANTEN is
     * kept parallel to it.
     */
    public static final List<Punt> PUNT = new ArrayList<>();
    private static final List<List<Kant>> KANTEN = new ArrayList<>();
    /** De vaste punten per ring, zonder de aansluitingen van de trappen. */
    public static final List<List<Integer>> RINGPUNTEN = new ArrayList<>();

    static {
        // bouw() reads TRAPPEN, PUNT, KANTEN and RINGPUNTEN, so those field declarations must stay
        // above this block.
        bouw();
    }

    private TaartKaart() {
    }

    private static List<Trap> trappen() {
        List<Trap> l = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            double h = HOOGTE[i + 1] - HOOGTE[i];
            int n = i < 2 ? 4 : 2;
            // Hoe hoger de trap, hoe langer de boog, zodat hij niet te steil wordt.
            double boog = (h * 2 + 2) * 1.35 / (RAND[i] + 1.5);
            for (int k = 0; k < n; k++) {
                // Stairs sit 1.25 outside the layer edge. Those of one layer are spread evenly;
                // for layer 0 the first one is at 0.9 rad, and each layer higher starts 0.9 rad
                // further.
                l.add(new Trap(RAND[i] + 1.25,
                        norm(0.9 + i * 0.9 + k * 2 * Math.PI / n), boog,
                        HOOGTE[i], HOOGTE[i + 1], i));
            }
        }
        return Collections.unmodifiableList(l);
    }

    static double norm(double a) {
        // Java's % keeps the sign of a, so negatives are shifted up. The result lies in [0, 2pi).
        a %= Math.PI * 2;
        return a < 0 ? a + Math.PI * 2 : a;
    }

    /** De kortste draaiing van hoek a naar hoek b, tussen -pi en pi. */
    static double draai(double a, double b) {
        double d = norm(b - a);
        // Example: draai(6.2, 0.1). norm(-6.1) = 0.183, which is at most pi, so the turn is
        // +0.183.
        return d > Math.PI ? d - Math.PI * 2 : d;
    }

    private static int punt(double r, double a, double y, int laag, boolean trap) {
        PUNT.add(new Punt(PUNT.size(), r, norm(a), y, laag, trap));
        KANTEN.add(new ArrayList<>());
        return PUNT.size() - 1;
    }

    private static void kant(int a, int b, double da) {
        Punt p = PUNT.get(a);
        Punt q = PUNT.get(b);
        // Length is the arc at the mean radius plus the radial and vertical change. Edges with da
        // = 0 therefore measure only the step between ring and stair.
        double l = Math.sqrt(
                Math.pow(da * (p.r + q.r) / 2, 2)
                        + Math.pow(q.r - p.r, 2) + Math.pow(q.y - p.y, 2));
        KANTEN.get(a).add(new Kant(a, b, da, l));
        KANTEN.get(b).add(new Kant(b, a, -da, l));
    }

    private static void bouw() {
        List<List<Integer>> ring = new ArrayList<>();
        for (int l = 0; l < 4; l++) {
            List<Integer> eigen = new ArrayList<>();
            for (int k = 0; k < PUNTEN[l]; k++) {
                eigen.add(punt(RING[l], FASE[l] + k * 2 * Math.PI / PUNTEN[l], HOOGTE[l], l, false));
            }
            RINGPUNTEN.add(List.copyOf(eigen));
            ring.add(new ArrayList<>(eigen));
        }

        // De trappen: voet op de laag eronder, top op de laag erboven, elk met een
        // aansluitpunt op zijn ring.
        for (Trap t : TRAPPEN) {
            int voet = punt(t.r, t.a0, t.y0, t.laag, true);
            // The top sits half a block below the next layer's height. op() adds that half block
            // back when stepping.
            int top = punt(t.r, t.a0 + t.boog * OP, t.y1 - 0.5, t.laag + 1, true);
            kant(voet, top, t.boog * OP);
            // These connection points join the ring graph but not RINGPUNTEN, so dichtst() never
            // picks them.
            int rv = punt(RING[t.laag], t.a0, t.y0, t.laag, false);
            int rt = punt(RING[t.laag + 1], t.a0 + t.boog * OP, t.y1, t.laag + 1, false);
            ring.get(t.laag).add(rv);
            ring.get(t.laag + 1).add(rt);
            kant(rv, voet, 0); // van de ring naar de voet
            kant(top, rt, 0); // van de top naar de ring
        }

        // De ringen zelf: elk punt naar zijn buur op hoek.
        for (List<Integer> r : ring) {
            // Sorted by angle, each point links to the next one. The last links to the first, and
            // norm turns that wrap-around into a small positive da.
            r.sort((a, b) -> Double.compare(PUNT.get(a).a, PUNT.get(b).a));
            for (int i = 0; i < r.size(); i++) {
                int x = r.get(i);
                int y = r.get((i + 1) % r.size());
                kant(x, y, norm(PUNT.get(y).a - PUNT.get(x).a));
            }
        }
    }

    public static List<Kant> kanten(int punt) {
        return KANTEN.get(punt);
    }

    /** Het kortste pad; leeg als van en naar gelijk zijn of er geen pad is. */
    public static List<Kant> weg(int van, int naar) {
        double[] d = new double[PUNT.size()];
        Kant[] via = new Kant[PUNT.size()];
        // 1e9 marks unreached. Any real path on the cake is far shorter.
        Arrays.fill(d, 1e9);
        d[van] = 0;
        PriorityQueue<double[]> q = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        q.add(new double[] {0, van});
        while (!q.isEmpty()) {
            double[] t = q.poll();
            int n = (int) t[1];
            // The queue can hold outdated entries for a node; only the one matching the current
            // best distance is expanded.
            if (t[0] > d[n]) {
                continue;
            }
            for (Kant k : KANTEN.get(n)) {
                double nd = d[n] + k.lengte;
                if (nd < d[k.naar]) {
                    d[k.naar] = nd;
                    via[k.naar] = k;
                    q.add(new double[] {nd, k.naar});
                }
            }
        }
        List<Kant> l = new ArrayList<>();
        // Walks back from naar along via. If naar was never reached, via[naar] is null and the
        // list stays empty. If van equals naar, the loop does not run.
        for (int n = naar; n != van && via[n] != null; n = via[n].van) {
            l.add(via[n]);
        }
        Collections.reverse(l);
        return l;
    }

    /** Waar je op een kant bent, bij breuk f van de weg in [0,1]. */
    public static Vec3 op(Kant k, double f, Vec3 midden) {
        Punt p = PUNT.get(k.van);
        Punt q = PUNT.get(k.naar);
        double a = p.a + k.da * f;
        double r = p.r + (q.r - p.r) * f;
        double y = p.y + (q.y - p.y) * f;
        if (p.trap && q.trap) {
            // Op een trap gaat de hoogte in stappen van een half blok.
            double laag = Math.min(p.y, q.y);
            double hoog = Math.max(p.y, q.y) + 0.5;
            // When walking down the stair, deel is reversed so the height follows the spot on the
            // stair, not the direction.
            double deel = p.y < q.y ? f : 1 - f;
            // Example: laag 0, hoog 5.5, deel 0.5 gives 2.6675, times 2 is 5.335, floored 5, so y
            // = 2.5. The 1e-6 keeps values a hair under a half step from dropping a step.
            y = Math.floor((laag + (hoog - laag) * deel * OP) * 2 + 1e-6) / 2;
        }
        return midden.add(r * Math.cos(a), y, r * Math.sin(a));
    }

    /** Op welke laag een punt ligt, gemeten vanaf het midden van de taart. */
    public static int laag(double dx, double dy, double dz) {
        double r = Math.sqrt(dx * dx + dz * dz);
        for (int l = 3; l >= 1; l--) {
            // Checked from the top down. A layer counts from 0.6 below its height and up to 0.4
            // past the edge of the layer beneath it.
            if (dy > HOOGTE[l] - 0.6 && r <= RAND[l - 1] + 0.4) {
                return l;
            }
        }
        return 0;
    }

    /** Ligt dit punt op de schotel? */
    public static boolean schotel(double dx, double dy, double dz) {
        double r = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) < 2 && r >= SCHOTEL_MIN && r <= SCHOTEL_MAX;
    }

    /**
     * Startplekken op de schotel: elk team in een eigen kwart, de spelers van een team
     * iets uit elkaar.
     */
    public static Vec3 start(int team, int k, Vec3 midden) {
        double r = 23.6;
        // Team quarters are centred on 45, 135, 225 and 315 degrees. The 0.09 rad between players
        // is about 2.1 blocks at radius 23.6.
        double a = Math.PI / 4 + team * Math.PI / 2 + (k - 1) * 0.09;
        return midden.add(r * Math.cos(a), 0, r * Math.sin(a));
    }

    /** Welk punt op een ring het dichtst bij een hoek ligt. */
    public static int dichtst(int laag, double a) {
        // Ties keep the earlier point. Only the fixed ring points are candidates.
        int beste = RINGPUNTEN.get(laag).get(0);
        for (int p : RINGPUNTEN.get(laag)) {
            if (Math.abs(draai(PUNT.get(p).a, a)) < Math.abs(draai(PUNT.get(beste).a, a))) {
                beste = p;
            }
        }
        return beste;
    }
}

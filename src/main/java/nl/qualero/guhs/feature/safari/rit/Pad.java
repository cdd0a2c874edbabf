package nl.qualero.guhs.feature.safari.rit;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Een route als opeenvolgende punten, met voorberekende cumulatieve lengtes zodat een
 * positie op boogafstand snel gevonden wordt (binair zoeken over een prefix-som). Bij
 * een ronde route sluit de ring zich zelf: het eerste punt komt dan achteraan terug.
 */
public final class Pad {

    /**
     * An immutable copy, so the lengths computed in the constructor always match the points.
     */
    private final List<Vec3> punten;
    /** Voorgecomputeerde cumulatieve lengtes — {@link #lengtes}[i] = afstand tot en met punt i. */
    private final double[] lengtes;
    public final boolean rond;

    public Pad(List<Vec3> punten, boolean rond) {
        this.punten = List.copyOf(punten);
        this.rond = rond;
        int n = this.punten.size() + (rond ? 1 : 0);
        // At least one slot, so an empty or single-point route has length 0 instead of an empty
        // array.
        this.lengtes = new double[Math.max(1, n)];
        // A round route gets one extra step from the last point back to the first.
        for (int i = 1; i < n; i++) {
            lengtes[i] = lengtes[i - 1] + punt(i).distanceTo(punt(i - 1));
        }
    }

    /** Punt op positie i, met ring-wrap bij een ronde route (index aantal geeft weer het eerste punt). */
    private Vec3 punt(int i) {
        // Index aantal() wraps to point 0, which closes the ring.
        return punten.get(i % punten.size());
    }

    public int aantal() {
        return punten.size();
    }

    public Vec3 get(int i) {
        // floorMod also wraps negative indices, for example -1 becomes the last point.
        return punten.get(Math.floorMod(i, punten.size()));
    }

    /** De totale lengte van het pad (bij een ronde route de hele ring). */
    public double lengte() {
        return lengtes[lengtes.length - 1];
    }

    /** De boogafstand tot dit punt-index, vanaf het begin van de route. */
    public double afstandVan(int i) {
        return lengtes[Mth.clamp(i, 0, lengtes.length - 1)];
    }

    /** Clampt of wrapt een boog-positie naar het echte pad. */
    private double norm(double d) {
        double l = lengte();
        if (l <= 0) {
            return 0;
        }
        // Java's % keeps the sign, so the +l is needed: d = -3, l = 10 gives 7.
        return rond ? ((d % l) + l) % l : Mth.clamp(d, 0, l);
    }

    /** De wereld-positie op boogafstand d (voor ronde routes ge-wrapt). */
    public Vec3 op(double d) {
        if (punten.isEmpty()) {
            return Vec3.ZERO;
        }
        d = norm(d);
        // binair zoeken over de prefix-som: de grootste i waarvoor lengtes[i] ≤ d
        int lo = 0;
        int hi = lengtes.length - 1;
        // When the loop ends, hi == lo + 1 and lengtes[lo] ≤ d ≤ lengtes[hi].
        while (lo < hi - 1) {
            int mid = (lo + hi) >>> 1;
            if (lengtes[mid] <= d) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double deel = lengtes[hi] - lengtes[lo];
        // Two identical points give a zero-length segment, and that would divide by zero.
        return punt(lo).lerp(punt(hi), deel <= 1.0e-6 ? 0 : (d - lengtes[lo]) / deel);
    }

    /**
     * De kijkrichting (yaw in graden) op boogafstand d, bepaald uit een punt iets achter
     * en een punt iets voor d. Is die stap horizontaal te klein, dan wordt de meegegeven
     * hoek teruggegeven.
     */
    public float richting(double d, float anders) {
        Vec3 a = op(d - 0.75);
        Vec3 b = op(d + 2.5);
        if (!rond) {
            // op een open pad binnen begin en einde blijven
            a = op(Math.max(0, d - 0.75));
            b = op(Math.min(lengte(), d + 2.5));
        }
        Vec3 r = b.subtract(a);
        if (r.horizontalDistanceSqr() < 1.0e-6) {
            return anders;
        }
        // Minecraft yaw: 0° faces +Z and -90° faces +X. For example r = (1, 0, 0) gives atan2(-1,
        // 0) = -90°.
        return (float) Math.toDegrees(Math.atan2(-r.x, r.z));
    }

    /** De index van het punt dat het dichtst bij deze positie ligt. */
    public int dichtst(Vec3 p) {
        // Ties keep the first index. An empty route returns 0.
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < punten.size(); i++) {
            double d = punten.get(i).distanceToSqr(p);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }
}

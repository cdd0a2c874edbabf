package nl.qualero.guhs.feature.vadsrijk.ruiters;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Een route voor rijdende guhs: punten, modus, aantal ruiters en snelheid. */
public final class RuiterRoute {

    /** Pauze in ticks aan elk eind van een heen-en-weer-route. */
    public static final int RUST = 100;

    /** Hoe de route zich gedraagt: heen en weer, in een rondje,
     *  of stil op een stal. */
    public enum Modus { HEENWEER, RONDJE, STAL }

    /** Een stand langs de weg: waar, welke kant op, roerend of stil. */
    public record Stand(Vec3 pos, Vec3 richting, boolean beweegt) {
        /** Minecraft-yaw van de richting. */
        public float yaw() {
            // Minecraft yaw: 0 faces +z, and atan2(-x, z) turns a direction into degrees.
            return (float) Math.toDegrees(Math.atan2(-richting.x, richting.z));
        }
    }

    public final String id;
    public final int zone;
    public final Modus modus;
    public final int ruiters;
    public final double snelheid; // blokken per tick
    private final List<Vec3> punten;
    /**
     * tijd[0] is 0. The last entry is the time for one full ride.
     */
    private final double[] tijd; // rijtijd tot punt i in ticks, oplopend

    public RuiterRoute(String id, int zone, Modus modus, int ruiters, double snelheid, List<Vec3> punten) {
        // Moving routes need two points, because op reads segment i and i+1.
        if (punten.isEmpty() || (modus != Modus.STAL && punten.size() < 2)) {
            throw new IllegalArgumentException("route " + id + ": too few points");
        }
        this.id = id;
        this.zone = zone;
        this.modus = modus;
        // On a stal each rider gets its own point, so there are never more riders than points.
        this.ruiters = modus == Modus.STAL ? Math.min(ruiters, punten.size()) : ruiters;
        this.snelheid = snelheid;
        this.punten = List.copyOf(punten);
        this.tijd = new double[punten.size()];
        for (int i = 1; i < punten.size(); i++) {
            Vec3 a = punten.get(i - 1);
            Vec3 b = punten.get(i);
            // Each segment takes its length divided by its slope-adjusted speed.
            tijd[i] = tijd[i - 1] + a.distanceTo(b) / snelheid(a, b);
        }
    }

    /** Snelheid over een segment: hoe steiler, hoe trager
     *  (0.8 boven helling 0.1, 0.65 boven helling 0.3). */
    double snelheid(Vec3 a, Vec3 b) {
        // Horizontal length is at least 0.3, so near-vertical segments still give a finite slope.
        // Example: (0,0,0)→(4,1,0) has slope 0.25, so speed ×0.8.
        double hor = Math.max(0.3, Math.hypot(b.x - a.x, b.z - a.z));
        double helling = Math.abs(b.y - a.y) / hor;
        return snelheid * (helling > 0.3 ? 0.65 : helling > 0.1 ? 0.8 : 1.0);
    }

    public List<Vec3> punten() {
        return punten;
    }

    /** Ticks voor één keer over de route. */
    public double rit() {
        return tijd[tijd.length - 1];
    }

    /**
     * Length in blocks, including height changes.
     */
    public double lengte() {
        double l = 0;
        for (int i = 1; i < punten.size(); i++) {
            l += punten.get(i - 1).distanceTo(punten.get(i));
        }
        return l;
    }

    /** Lengte van de omloop in ticks; de ruiters op een route verdelen
     *  die omloop. Heenweer rijdt heen en terug met een rust aan elk eind. */
    public long periode() {
        return switch (modus) {
            // Example: rit 150.4 → 151 ticks each way, plus 2×100 rest = 502.
            case HEENWEER -> 2L * (long) Math.ceil(rit()) + 2 * RUST;
            // At least 1, so floorMod below never divides by zero.
            case RONDJE -> Math.max(1L, (long) Math.ceil(rit()));
            case STAL -> 1L;
        };
    }

    /** Een vaste hash-verschuiving geeft de routes onderling hun eigen fase. */
    private long verschuiving() {
        // Multiplying by 2654435761 spreads similar hashes. floorMod keeps the result in [0,
        // periode).
        return Math.floorMod(id.hashCode() * 2654435761L, Math.max(1L, periode()));
    }

    /** Stand van ruiter {@code k} op tijdstip {@code t} (spelticks). */
    public Stand stand(long t, int k) {
        if (modus == Modus.STAL) {
            Vec3 p = punten.get(Math.floorMod(k, punten.size()));
            // Vaste kijkrichting per stal en ruiter.
            double hoek = (id.hashCode() * 31 + k * 97) % 360;
            return new Stand(p, new Vec3(-Math.sin(Math.toRadians(hoek)), 0, Math.cos(Math.toRadians(hoek))), false);
        }
        long per = periode();
        // Rider k starts k/ruiters of a period later. Example: period 502 with 2 riders puts rider
        // 1 251 ticks behind.
        double f = Math.floorMod(t + verschuiving() + (long) Math.floor((double) per * k / Math.max(1, ruiters)), per);
        if (modus == Modus.RONDJE) {
            return op(f, true);
        }
        // Rit rounded up. For f between rit and r, Math.min holds the rider at the end point.
        long r = (long) Math.ceil(rit());
        // Heenweer: rust, heen, rust, terug.
        if (f < RUST) {
            return stil(op(0, true));
        }
        f -= RUST;
        if (f < r) {
            return op(Math.min(f, rit()), true);
        }
        f -= r;
        if (f < RUST) {
            // Omdraaien terwijl we stilstaan.
            Stand e = op(rit(), true);
            // The second pause faces back along the route before the return leg.
            return new Stand(e.pos(), e.richting().scale(-1), false);
        }
        f -= RUST;
        // The return leg counts time back from the end. Past the start it clamps to 0.
        return op(Math.max(0, rit() - f), false);
    }

    /** Zelfde plek, alleen geparkeerd: voor de pauzes. */
    private static Stand stil(Stand s) {
        return new Stand(s.pos(), s.richting(), false);
    }

    /** Stand op rijtijd {@code seconden} langs de punten, vooruit of achteruit gericht. */
    Stand op(double seconden, boolean heen) {
        int i = segment(seconden);
        Vec3 a = punten.get(i);
        Vec3 b = punten.get(i + 1);
        double dt = tijd[i + 1] - tijd[i];
        // Fraction along the segment, clamped to 0..1. A segment with zero duration gives 0.
        double u = dt <= 0 ? 0 : Math.max(0, Math.min(1, (seconden - tijd[i]) / dt));
        Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
        // A segment with no horizontal length faces +z.
        d = d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d.normalize();
        return new Stand(a.lerp(b, u), heen ? d : d.scale(-1), true);
    }

    /**
     * Finds the last i with tijd[i] <= f, capped at length-2 so i+1 exists. Rounding mid up keeps
     * the loop from stalling.
     */
    private int segment(double f) {
        int lo = 0, hi = tijd.length - 2;
        while (lo < hi) {
            int m = (lo + hi + 1) >>> 1;
            if (tijd[m] <= f) {
                lo = m;
            } else {
                hi = m - 1;
            }
        }
        return lo;
    }

}

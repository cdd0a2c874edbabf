package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Een baan: een lijn door waypoints, langs de boog bemonsterd in stappen van
 * {@link #STAP}. De entity synct haar als naam (een geregistreerde baan) of
 * als punten: origin {@code o} plus float-bits per punt in {@code p}.
 */
public final class Baan {

    /** Stapgrootte van de bemonstering langs de boog, in blokken. */
    public static final double STAP = 0.25;

    /** Naam → bouwer. */
    private static final Map<String, Supplier<Baan>> NAMEN = new ConcurrentHashMap<>();
    /** Eenmaal gebouwde banen, per naam. */
    private static final Map<String, Baan> GEBOUWD = new ConcurrentHashMap<>();

    // De bemonsterde punten, één per STAP langs de boog.
    private final double[] xs, ys, zs;

    /** Lengte van de boog in blokken. */
    public final double lengte;

    /** Wat de entity synct: de naam, of de punten. */
    private final CompoundTag tag;

    public Baan(final List<Vec3> punten) {
        this(punten, null);
    }

    private Baan(final List<Vec3> punten, @Nullable final String naam) {
        // Punten t.o.v. de eerste als float afronden (zoals ze in de tag belanden)
        // en punten die op de vorige vallen weglaten.
        final List<Vec3> p = new ArrayList<>();
        final int[] o = punten.isEmpty() ? new int[3]
                : new int[]{Mth.floor(punten.get(0).x), Mth.floor(punten.get(0).y), Mth.floor(punten.get(0).z)};
        for (final Vec3 v : punten) {
            // Offsets are rounded to float exactly as the tag stores them. A path rebuilt by
            // lees() from the tag therefore samples the same points as the one built here.
            final Vec3 f = new Vec3((double) o[0] + (float) (v.x - o[0]), (double) o[1] + (float) (v.y - o[1]),
                    (double) o[2] + (float) (v.z - o[2]));
            // A point within 0.01 block of the last kept point is merged into it, which avoids
            // zero-length segments.
            if (p.isEmpty() || p.get(p.size() - 1).distanceToSqr(f) > 1.0e-4) p.add(f);
        }
        // Throws when fewer than two distinct points remain after merging.
        if (p.size() < 2) throw new IllegalArgumentException("a line needs two points");
        final int n = p.size();
        // Catmull-Rom door de waypoints, twaalf stukjes per segment; de y geklemd
        // tussen de twee eindpunten van het segment.
        final int sub = 12;
        final List<double[]> dicht = new ArrayList<>(); // {x,y,z,boog}
        double bog = 0;
        Vec3 vorig = null;
        for (int i = 0; i < n - 1; i++) {
            final Vec3 prev = p.get(Math.max(0, i - 1)), cur = p.get(i), next = p.get(i + 1), after = p.get(Math.min(n - 1, i + 2));
            // Only y is clamped, so the curve's height never goes above or below the segment's two
            // endpoints. x and z may still overshoot.
            final double lo = Math.min(cur.y, next.y), hi = Math.max(cur.y, next.y);
            // t runs from 0 to 11/12 and never reaches 1. Each segment's end is the next segment's
            // first sample, and the final endpoint is added after the loop.
            for (int k = 0; k < sub; k++) {
                final double t = (double) k / sub;
                final Vec3 q = new Vec3(
                        cm(prev.x, cur.x, next.x, after.x, t), Mth.clamp(cm(prev.y, cur.y, next.y, after.y, t), lo, hi),
                        cm(prev.z, cur.z, next.z, after.z, t));
                if (vorig != null) bog += q.distanceTo(vorig);
                dicht.add(new double[]{q.x, q.y, q.z, bog});
                vorig = q;
            }
        }
        // vorig is non-null here because n >= 2 guarantees the loop ran.
        bog += p.get(n - 1).distanceTo(vorig);
        dicht.add(new double[]{p.get(n - 1).x, p.get(n - 1).y, p.get(n - 1).z, bog});
        lengte = bog;

        // Herbemonsteren op gelijke boogafstand.
        final int m = (int) Math.ceil(lengte / STAP) + 1;
        xs = new double[m];
        ys = new double[m];
        zs = new double[m];
        int j = 0;
        for (int i = 0; i < m; i++) {
            // When the length is not a multiple of STAP, the last sample is clamped to the end of
            // the arc.
            final double s = Math.min(bog, i * STAP);
            while (j < dicht.size() - 2 && dicht.get(j + 1)[3] < s) j++;
            final double[] a = dicht.get(j), c = dicht.get(j + 1);
            // A zero-length span gives f = 0 instead of dividing by zero.
            final double f = c[3] - a[3] < 1.0e-9 ? 0 : Mth.clamp((s - a[3]) / (c[3] - a[3]), 0, 1);
            xs[i] = Mth.lerp(f, a[0], c[0]);
            ys[i] = Mth.lerp(f, a[1], c[1]);
            zs[i] = Mth.lerp(f, a[2], c[2]);
        }

        // Synctag: de naam, of origin plus float-bits per punt.
        tag = new CompoundTag();
        // A named path syncs only its name. The receiver rebuilds it through vanNaam, so the name
        // must be registered on that side too.
        if (naam != null) {
            tag.putString("naam", naam);
        } else {
            // Stores the merged, rounded points, not the input list.
            final int[] d = new int[n * 3];
            for (int i = 0; i < n; i++) {
                d[i * 3] = Float.floatToIntBits((float) (p.get(i).x - o[0]));
                d[i * 3 + 1] = Float.floatToIntBits((float) (p.get(i).y - o[1]));
                d[i * 3 + 2] = Float.floatToIntBits((float) (p.get(i).z - o[2]));
            }
            tag.putIntArray("o", o);
            tag.putIntArray("p", d);
        }
    }

    /** Uniforme Catmull-Rom tussen b en c. */
    private static double cm(final double a, final double b, final double c, final double d, final double t) {
        return 0.5 * (2 * b + (c - a) * t + (2 * a - 5 * b + 4 * c - d) * t * t + (3 * b - a - 3 * c + d) * t * t * t);
    }

    // --- namen -----------------------------------------------------------------

    /** Registreer een bouwer onder een naam; gebouwd bij de eerste opvraag. */
    public static void naam(final String naam, final Supplier<List<Vec3>> punten) {
        // Registering again replaces the builder, but a path already built under that name stays
        // cached.
        NAMEN.put(naam, () -> new Baan(punten.get(), naam));
    }

    /** De gebouwde baan van een naam ({@code null} bij een onbekende). */
    @Nullable
    public static Baan vanNaam(final String naam) {
        final Supplier<Baan> s = NAMEN.get(naam);
        // Builds at most once per name. If the builder throws, nothing is cached.
        return s == null ? null : GEBOUWD.computeIfAbsent(naam, k -> s.get());
    }

    // --- de synctag ------------------------------------------------------------

    /** Een kopie van de synctag. */
    public CompoundTag tag() { return tag.copy(); }

    /** De baan terug uit een synctag ({@code null} als die onbruikbaar is). */
    @Nullable
    public static Baan lees(final CompoundTag t) {
        final String naam = t.getStringOr("naam", "");
        if (!naam.isEmpty()) return vanNaam(naam);
        final int[] d = t.getIntArray("p").orElse(new int[0]), o = t.getIntArray("o").orElse(new int[0]);
        // Needs at least two points and a three-int origin. Trailing ints that do not make up a
        // full point are skipped.
        if (d.length < 6 || o.length != 3) return null;
        final List<Vec3> l = new ArrayList<>();
        for (int i = 0; i + 2 < d.length; i += 3) {
            l.add(new Vec3((double) o[0] + Float.intBitsToFloat(d[i]), (double) o[1] + Float.intBitsToFloat(d[i + 1]),
                    (double) o[2] + Float.intBitsToFloat(d[i + 2])));
        }
        return new Baan(l);
    }

    // --- de kaart --------------------------------------------------------------

    private double lees(final double[] a, final double s) {
        // For example, s = 1.3 gives f = 5.2, a blend of 0.2 from sample 5 to sample 6. i is
        // capped so that i + 1 stays in range.
        final double f = Mth.clamp(s, 0, lengte) / STAP;
        final int i = Math.min(a.length - 2, (int) f);
        return Mth.lerp(Math.min(1.0, f - i), a[i], a[i + 1]);
    }

    /** Het midden van de baan op boogstand s. */
    public Vec3 midden(final double s) {
        return new Vec3(lees(xs, s), lees(ys, s), lees(zs, s));
    }

    /** De genormaliseerde rijrichting op boogstand s. */
    public Vec3 richting(final double s) {
        // A central difference over 1.2 blocks, shortened at the ends of the path. The fallback
        // below only matters for a path shorter than about 0.1 block.
        double a = Mth.clamp(s - 0.6, 0, lengte), b = Mth.clamp(s + 0.6, 0, lengte);
        if (b - a < 0.1) a = Math.max(0, b - 1.2);
        Vec3 d = midden(b).subtract(midden(a));
        // A degenerate direction falls back to +z.
        return d.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** De horizontale vector naar rechts op boogstand s. */
    public Vec3 rechts(final double s) {
        final Vec3 t = richting(s); // al genormaliseerd
        Vec3 h = new Vec3(t.x, 0, t.z);
        // Straight up or down has no horizontal heading, so +x is used.
        if (h.lengthSqr() < 1.0e-8) return new Vec3(1, 0, 0);
        h = h.normalize();
        // The right-hand perpendicular; heading +z gives (-1, 0, 0).
        return new Vec3(-h.z, 0, h.x);
    }

    /** De helling (hoogteverschil per blok) op boogstand s. */
    public double helling(final double s) {
        double a = Mth.clamp(s - 1, 0, lengte), b = Mth.clamp(s + 1, 0, lengte);
        return b - a < 0.1 ? 0 : (lees(ys, b) - lees(ys, a)) / (b - a);
    }

    /** De bocht (benaderde draaihoek in radialen per blok) op boogstand s. */
    public double bocht(final double s) {
        final Vec3 a = richting(Mth.clamp(s - 1.5, 0, lengte)), b = richting(Mth.clamp(s + 1.5, 0, lengte));
        // The y part of the cross product of two unit directions 3 blocks apart is the sine of the
        // turn. Dividing by 3 gives radians per block. asin tops out at 90°, so sharper turns read
        // as 90°.
        return Math.asin(Mth.clamp(a.x * b.z - a.z * b.x, -1, 1)) / 3.0;
    }

    /** De positie: {@code s} langs de baan, {@code lat} zijwaarts (links negatief). */
    public Vec3 op(final double s, final double lat) {
        return midden(s).add(rechts(s).scale(lat));
    }

    /** De rijrichting als yaw in graden. */
    public float yaw(final double s) {
        final Vec3 t = richting(s);
        // Heading +z gives yaw 0, and heading -x gives 90.
        return (float) Math.toDegrees(Math.atan2(-t.x, t.z));
    }

    /** De boogstand van het dichtstbijzijnde bemonsterde punt; hoogteverschil telt half. */
    public double dichtstbij(final Vec3 p) {
        double best = 0, bestD = Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            // Height differences count half, which is a quarter in the squared distance.
            final double dx = xs[i] - p.x, dz = zs[i] - p.z, dy = (ys[i] - p.y) * 0.5;
            final double d = dx * dx + dz * dz + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = i * STAP;
            }
        }
        // The last sample index times STAP can exceed lengte, so the result is clamped.
        return Math.min(best, lengte);
    }
}

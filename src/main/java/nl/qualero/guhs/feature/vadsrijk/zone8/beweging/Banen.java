/*
 * Loads the zone 8 tracks, rides and places once from a bundled JSON resource, in a static
 * initializer, into the shared tables ALLE, RITTEN and PLEKKEN. Each Baan turns its points into a
 * polyline with running distances, so callers can ask for a position, a direction or the nearest
 * distance along it; looped tracks wrap a distance and open ones clamp it. A Rit picks a span of a
 * Baan with a speed and a hang, the tempo methods turn length and speed into a ramp-up, cruise and
 * ramp-down profile, and the swan methods spread swans evenly over "rondvaart" and work out how
 * long a new rider must wait.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Alle banen en ritten van zone 8, geladen uit banen.json.
 */
public final class Banen {

    /**
     * Only ZWAAN makes a track a closed loop, and it also widens the sampling distance in
     * richting.
     */
    public enum Soort {
        KABEL,
        GLIJ,
        ZWAAN
    }

    /** Een baan: de as, een uitstaphalte en de masten. */
    public static final class Baan {
        public final String id;
        public final Soort soort;
        public final Vec3[] punten;
        /**
         * weg[0] is 0 and each entry adds one segment length, so the array never decreases and its
         * last entry is the track length; vak depends on this order for its binary search.
         */
        final double[] weg; // afstand tot punt i vanaf het begin
        public final boolean rond;
        public final String uit; // plek om uit te stappen
        public final Vec3[] masten;

        Baan(String id, Soort soort, List<Vec3> p, String uit, List<Vec3> masten) {
            this.id = id;
            this.soort = soort;
            this.rond = soort == Soort.ZWAAN;
            // Een ronde lus sluiten door het eerste punt achteraan te herhalen.
            if (rond) {
                // Copied first so that the list passed in is not lengthened.
                p = new ArrayList<>(p);
                p.add(p.get(0));
            }
            // op and vak assume at least two points after the loop is closed.
            this.punten = p.toArray(new Vec3[0]);
            this.uit = uit;
            this.masten = masten.toArray(new Vec3[0]);
            this.weg = new double[punten.length];
            // Example: points (0,0,0), (3,0,4) and (3,0,10) give weg = 0, 5, 11 and a length of
            // 11.
            for (int i = 1; i < punten.length; i++) {
                weg[i] = weg[i - 1] + punten[i].distanceTo(punten[i - 1]);
            }
        }

        public double lengte() {
            return weg[weg.length - 1];
        }

        // Op welk segment afstand s ligt
        private int vak(double s) {
            int lo = 0;
            int hi = weg.length - 2;
            while (lo < hi) {
                int m = (lo + hi + 1) >>> 1;
                if (weg[m] <= s) lo = m; else hi = m - 1;
            }
            return lo;
        }

        private double klem(double s) {
            // A loop wraps s into [0, length), so s = length + 2 becomes 2 and s = -1 becomes
            // length - 1, while an open track pins s to its two ends.
            return rond ? Mth.positiveModulo(s, lengte()) : Mth.clamp(s, 0.0, lengte());
        }

        public Vec3 op(double s) {
            s = klem(s);
            int i = vak(s);
            double l = weg[i + 1] - weg[i];
            // A zero-length segment from two identical points uses fraction 0 to avoid dividing by
            // zero; with weg 0, 5, 11 a value of s = 8 lands halfway along segment 1.
            return punten[i].lerp(punten[i + 1], l < 1.0e-6 ? 0.0 : (s - weg[i]) / l);
        }

        /** Looprichting (eenheid) op afstand s. */
        public Vec3 richting(double s) {
            // Direction is a central difference over s - d and s + d: 4 blocks on a swan loop and
            // 1.2 on other tracks.
            double d = soort == Soort.ZWAAN ? 4.0 : 1.2;
            // On a loop op wraps both samples across the seam, while on an open track the samples
            // are held to the ends, so the difference there is one-sided.
            Vec3 v = rond
                    ? op(s + d).subtract(op(s - d))
                    : op(Math.min(lengte(), s + d)).subtract(op(Math.max(0.0, s - d)));
            // Falls back to +X when both samples coincide, for example on a track of length zero.
            return v.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : v.normalize();
        }

        /** Afstand op de baan van het punt dat horizontaal het dichtst bij ligt. */
        public double bij(double x, double z) {
            double best = 0.0;
            double bd = Double.MAX_VALUE;
            for (int i = 0; i < punten.length; i++) {
                double dx = punten[i].x - x;
                double dz = punten[i].z - z;
                double d = dx * dx + dz * dz;
                if (d < bd) {
                    bd = d;
                    best = weg[i];
                }
            }
            return best;
        }
    }

    /** Een rit: het stuk van een baan tussen van en tot, met snelheid en hang. */
    public record Rit(String id, Baan baan, double van, double tot, float snel, double hang) {
        public double lengte() {
            return tot - van;
        }
    }

    /**
     * Hang given to KABEL rides by rit(); every other kind gets -0.25.
     */
    public static final double HANG = 4.3;
    /**
     * Horizontal radius around the lange_baan end target within which trailing points and masts
     * are dropped.
     */
    static final double DALING = 48.0;

    /**
     * Insertion order follows the JSON "banen" object; it is filled only in laad.
     */
    public static final Map<String, Baan> ALLE = new LinkedHashMap<>();
    public static final List<Rit> RITTEN = new ArrayList<>();

    /**
     * Each value holds x, y, z and a yaw, read by plek and yaw.
     */
    private static final Map<String, int[]> PLEKKEN = new LinkedHashMap<>();

    static {
        // Runs on first use of Banen; a missing or broken banen.json throws here and so fails
        // class initialisation.
        laad();
    }

    private Banen() {
    }

    /**
     * Reads the first three numbers of a JSON array; further entries are ignored.
     */
    private static Vec3 toVec(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    private static void laad() {
        JsonObject j;
        // A missing resource gives a null stream, which fails inside the try and is rethrown as
        // the IllegalStateException below.
        try (InputStream in = Banen.class.getResourceAsStream("/data/guhs/vadsrijk/z8/banen.json")) {
            j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("z8 banen.json", e);
        }
        // "plekken" must be present, and every entry needs four integers.
        for (var e : j.getAsJsonObject("plekken").entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            PLEKKEN.put(e.getKey(), new int[] {
                    a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt() });
        }
        // The "soort" text is upper-cased to match the enum, so an unknown kind makes valueOf
        // throw.
        for (var e : j.getAsJsonObject("banen").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            List<Vec3> p = new ArrayList<>();
            List<Vec3> m = new ArrayList<>();
            b.getAsJsonArray("punten").forEach(x -> p.add(toVec(x)));
            if (b.has("masten")) {
                b.getAsJsonArray("masten").forEach(x -> m.add(toVec(x)));
            }
            // De lange baan laten eindigen boven de eindplek: punten en masten
            // vlak bij het doel vervallen, daarna een rechte daling erheen.
            if (e.getKey().equals("lange_baan")) {
                // PLEKKEN is already filled at this point, so plek can fall back on the JSON
                // places.
                BlockPos eind = plek("z8_lange_baan_eind");
                Vec3 laatst = p.get(p.size() - 1);
                // Only reshaped when the end place lies within 90 blocks horizontally of the last
                // point.
                if (eind != null && Math.hypot(eind.getX() - laatst.x, eind.getZ() - laatst.z) < 90.0) {
                    Vec3 doel = Vec3.atBottomCenterOf(eind).add(0.0, 4.6, 0.0);
                    // Trims trailing points lying within DALING of the target but keeps at least
                    // two, so the track stays usable.
                    while (p.size() > 2 && Math.hypot(doel.x - laatst.x, doel.z - laatst.z) < DALING) {
                        p.remove(p.size() - 1);
                        laatst = p.get(p.size() - 1);
                    }
                    // Adds ten evenly spaced points at fractions 0.1 to 1.0, so the last point
                    // equals doel.
                    for (int i = 1; i <= 10; i++) {
                        p.add(laatst.lerp(doel, i / 10.0));
                    }
                    m.removeIf(x -> Math.hypot(doel.x - x.x, doel.z - x.z) < DALING);
                }
            }
            ALLE.put(e.getKey(), new Baan(
                    e.getKey(),
                    Soort.valueOf(b.get("soort").getAsString().toUpperCase(Locale.ROOT)),
                    p,
                    b.get("uit").getAsString(),
                    m));
        }

        // These ids and "rondvaart" must exist in banen.json, because rit() and the lookup below
        // use them without a check.
        rit("vliegbaan_1", 12.0f);
        rit("vliegbaan_2", 15.0f);
        rit("vliegbaan_3", 15.0f);
        rit("lange_baan", 22.0f);

        // Zwanen: de hele rondvaart en vier ritten vanaf de tuinen.
        Baan z = ALLE.get("rondvaart");
        // Swan rides end 4 before the loop's length, just short of the closing copy of the first
        // point.
        RITTEN.add(new Rit("zwaan_rond", z, 0.0, z.lengte() - 4.0, 8.0f, 0.0));
        for (int i = 1; i <= 4; i++) {
            // Garden places are read only from the JSON places, using their block centres.
            int[] t = PLEKKEN.get("z8_tuin_" + i);
            double van = z.bij(t[0] + 0.5, t[2] + 0.5);
            // Te dicht bij het einde: dan de hele lus varen.
            if (z.lengte() - van < 80.0) {
                // Example: on a 600-block loop, a garden nearest at 540 leaves 60 < 80, so the
                // ride starts at 0.
                van = 0.0;
            }
            RITTEN.add(new Rit("tuin_" + i, z, van, z.lengte() - 4.0, 8.0f, 0.0));
        }
    }

    private static void rit(String id, float snel) {
        Baan b = ALLE.get(id);
        RITTEN.add(new Rit(id, b, 0.0, b.lengte(), snel,
                b.soort == Soort.KABEL ? HANG : -0.25));
    }

    @Nullable
    public static Rit van(String id) {
        // Linear search that returns the first ride with this id, or null.
        for (Rit r : RITTEN) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    @Nullable
    public static BlockPos plek(String id) {
        // The world place table takes priority over the JSON places, and null comes back only when
        // neither has the id.
        if (Z8WereldPlekken.plek(id) != null) {
            return Z8WereldPlekken.plek(id);
        }
        int[] p = PLEKKEN.get(id);
        return p != null ? new BlockPos(p[0], p[1], p[2]) : Z8WereldPlekken.plek(id);
    }

    public static float yaw(String id) {
        int[] p = PLEKKEN.get(id);
        // Yaw comes only from the JSON places, and 0 is used when the id is missing there.
        return p == null ? 0.0f : p[3];
    }

    // ---- Tempo ----------------------------------------------------------

    static final float AANLOOP = 2.0f;

    /** Duur van een rit, inclusief optrekken en afremmen. */
    public static float duur(double l, float v) {
        // Example: l = 120 and v = 12 give 10 + 2 = 12; a short ride with l = 12 and v = 12 gives
        // 1 + 1 = 2, because the ramp is capped at l / v.
        return (float) (l / v + Math.min(AANLOOP, l / v));
    }

    /** Afstand bij tijd t - trapeze-snelheid (losrollen, topvaart, afremmen). */
    public static double afstand(double l, float v, float t) {
        double a = Math.min(AANLOOP, l / v);
        double duur = l / v + a;
        // The acceleration reaches v in time a, and the 0.01 floor prevents a division by zero
        // when l is 0.
        double acc = v / Math.max(0.01, a);
        if (t <= 0) {
            return 0.0;
        }
        if (t >= duur) {
            return l;
        }
        // Trace for l = 120 and v = 12: a = 2, duur = 12 and acc = 6, so t = 1 gives 3, t = 2
        // gives 12, t = 6 gives 60 and t = 11 gives 117. Each ramp covers v * a / 2, so the pieces
        // join without a jump and the total reaches l.
        if (t < a) {
            return 0.5 * acc * t * t;
        }
        if (t > duur - a) {
            double r = duur - t;
            return l - 0.5 * acc * r * r;
        }
        return 0.5 * v * a + v * (t - a);
    }

    // ---- Zwanen ---------------------------------------------------------

    public static final float ZWAAN_SNEL = 8.0f;
    /**
     * Number of swans spread evenly around the loop.
     */
    public static final int ZWANEN = 12;
    public static final int VIER = 3;
    /**
     * Clearance in blocks kept behind a new rider (RUIMTE_ACHTER) and ahead of it (RUIMTE_VOOR).
     */
    static final double RUIMTE_ACHTER = 32.0;
    static final double RUIMTE_VOOR = 22.0;

    /** Afstand op de rondvaart van zwaan i op tijdstip ticks. */
    public static double zwaan(int i, double ticks) {
        Baan b = ALLE.get("rondvaart");
        // Ticks are turned into seconds (20 per second) at 8 blocks per second, and swan i is
        // offset by i/12 of the loop; on a 600-block loop swan 3 starts at 150 and is at 190 after
        // 100 ticks.
        return Mth.positiveModulo(
                ticks / 20.0 * ZWAAN_SNEL + b.lengte() * i / ZWANEN, b.lengte());
    }

    /** Hoeveel ticks je bij afstand s moet wachten tot er ruimte tussen de zwanen is. */
    public static int wachttijd(double s, long nu) {
        Banen.Baan b = ALLE.get("rondvaart");
        double gat = b.lengte() / ZWANEN;
        // How far s lies ahead of the nearest swan behind it, within one gap.
        double voor = Mth.positiveModulo(s - zwaan(0, (double) nu), gat);
        // Example with gat 50: voor = 10 waits 32 blocks so that swan passes and gets 22 ahead;
        // voor = 40 leaves the swan ahead only 10 away, so the wait is 12 blocks; otherwise no
        // wait.
        double wacht = voor < RUIMTE_ACHTER
                ? voor + RUIMTE_VOOR
                : gat - voor < RUIMTE_VOOR ? RUIMTE_VOOR - (gat - voor) : 0.0;
        // Blocks are turned into ticks at 8 blocks per second and rounded up, so 32 blocks becomes
        // 80 ticks.
        return (int) Math.ceil(wacht / ZWAAN_SNEL * 20.0);
    }
}

package nl.qualero.guhs.feature.vadsrijk.contra.schip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

/**
 * De vaarroute van het schip: een gladde kromme van de ligplaats langs de routepunten, een
 * keerbocht, terug naar het eerste routepunt, daar omdraaien en achteruit aanleggen.
 */
public final class Vaarroute {
    /** Vaarsnelheid in blokken per seconde. */
    public static final float VAART = 5f;

    /** Hoelang het omdraaien bij het eerste routepunt duurt, in seconden. */
    public static final float DRAAI = 12f;

    /** Snelheid bij het achteruit aanleggen, in blokken per seconde. */
    public static final float ACHTERUIT = 1.5f;

    /** Een sample per kwart seconde; ertussen wordt geïnterpoleerd. */
    public static final float STAP = 0.25f;

    /** Seconden aan de kade voordat het schip vertrekt. */
    public static final float VERTREK = 4f;

    /** Seconden optrekken en afremmen. */
    private static final float AANLOOP = 6f;

    /** Straal van de keerbocht aan het eind van de route. */
    private static final float KEER_STRAAL = 16f;

    /**
     * x and z are offsets from the anchor. aanLig is true only outside the sailing window.
     */
    public record Stand(double x, double z, float yaw, boolean aanLig, float vaart) {}

    private final float[] xs;
    private final float[] zs;
    private final float[] yaws;
    /** Vaart per sample; negatief als het schip achteruit vaart. */
    private final float[] vaarten;

    /** De vaartijd, in seconden, totdat het terug aan ligt. */
    public final float duur;
    public final float ligYaw;

    /**
     * {@code punten}: eerst de ligplaats, dan de routepunten, alle ten opzichte van het anker.
     */
    public Vaarroute(List<Vec2> punten) {
        // Needs at least two points: the berth and the first route point, where the ship turns
        // before backing in.
        Vec2 ligplek = punten.get(0);
        Vec2 draaipunt = punten.get(1);
        this.ligYaw = yaw(draaipunt.x - ligplek.x, draaipunt.y - ligplek.y);

        List<double[]> ctrl = new ArrayList<>();

        // Stuurpunten heen: alle punten van de route
        int n = punten.size() - 1;
        for (Vec2 p : punten) ctrl.add(new double[]{p.x, p.y});

        Vec2 pn = punten.get(n);
        Vec2 pv = punten.get(n - 1);
        double dx = pn.x - pv.x, dz = pn.y - pv.y, dl = Math.sqrt(dx * dx + dz * dz);
        dx /= dl; dz /= dl;
        double rx = -dz, rz = dx; // loodrecht op de laatste vaarrichting
        double cx = pn.x + rx * KEER_STRAAL, cz = pn.y + rz * KEER_STRAAL; // middelpunt van de keerbocht
        int bogen = 8; // stappen over de halve cirkel

        // De halve cirkel van de keerbocht
        for (int i = 1; i < bogen; i++) {
            // i runs from 1 to 7. At hoek 0 the point is pn itself; at hoek π it is pn +
            // 2·KEER_STRAAL·(rx, rz), which the return leg adds next.
            double hoek = Math.PI * i / bogen;
            ctrl.add(new double[]{
                    cx - rx * KEER_STRAAL * Math.cos(hoek) + dx * KEER_STRAAL * Math.sin(hoek),
                    cz - rz * KEER_STRAAL * Math.cos(hoek) + dz * KEER_STRAAL * Math.sin(hoek)
            });
        }

        // Terug langs de heenweg, opzij verschoven; de afstand loopt af naar nul bij het eerste routepunt.
        for (int i = n; i >= 1; i--) {
            // For n = 5 the side offset runs 32, 24, 16, 8, 0, ending exactly on the first route
            // point.
            double taper = n <= 1 ? 0 : (double) (i - 1) / (n - 1);
            double breedte = 2 * KEER_STRAAL * taper;
            Vec2 p = punten.get(i);
            ctrl.add(new double[]{p.x + rx * breedte, p.y + rz * breedte});
        }

        List<double[]> lijn = spline(ctrl);

        // cum[i] = afstand tot sample i: de sleutel voor proportioneel bewegen
        double[] cum = new double[lijn.size()];
        for (int i = 1; i < lijn.size(); i++) {
            cum[i] = cum[i - 1] + Math.hypot(lijn.get(i)[0] - lijn.get(i - 1)[0], lijn.get(i)[1] - lijn.get(i - 1)[1]);
        }
        double lengte = cum[cum.length - 1];

        // Speeding up and braking at half speed over AANLOOP each add AANLOOP in total. For
        // example, 600 blocks take 600/5 + 6 = 126 s.
        float uit = (float) (lengte / VAART) + AANLOOP;
        // Achteruit van het eerste routepunt terug naar de ligplaats
        double terug = Math.hypot(draaipunt.x - ligplek.x, draaipunt.y - ligplek.y);
        // Example: 38 blocks back take 38/1.5 + 4 ≈ 29.3 s, eased over that whole span.
        float tc = (float) (terug / ACHTERUIT) + 4f;
        this.duur = uit + DRAAI + tc;

        // Two spare samples keep stand's index i + 1 in range up to duur. For example, duur 100
        // gives 402 samples.
        int m = (int) Math.ceil(duur / STAP) + 2;
        xs = new float[m];
        zs = new float[m];
        yaws = new float[m];
        vaarten = new float[m];

        float eindYaw = ligYaw + 180f;
        for (int k = 0; k < m; k++) {
            float tijd = k * STAP;
            if (tijd <= uit) {
                double afstand = afstand(tijd, uit, lengte);
                int i = zoek(cum, afstand);
                double fractie = i + 1 < cum.length && cum[i + 1] > cum[i]
                        ? (afstand - cum[i]) / (cum[i + 1] - cum[i]) : 0;
                double[] a = lijn.get(i), b = lijn.get(Math.min(i + 1, lijn.size() - 1));
                xs[k] = (float) (a[0] + (b[0] - a[0]) * fractie);
                zs[k] = (float) (a[1] + (b[1] - a[1]) * fractie);
                // Kijkrichting langs de lijn
                int j = Math.min(i + 1, lijn.size() - 1);
                int h = Math.max(0, j - 1);
                yaws[k] = j == h ? ligYaw : yaw(lijn.get(j)[0] - lijn.get(h)[0], lijn.get(j)[1] - lijn.get(h)[1]);
                eindYaw = yaws[k];
            } else if (tijd <= uit + DRAAI) {
                // Ter plaatse omdraaien naar de lig-richting
                float fractie = zacht((tijd - uit) / DRAAI);
                // Bijna recht omkeren: altijd dezelfde kant op draaien
                float slag = Mth.wrapDegrees(ligYaw - eindYaw);
                // wrapDegrees returns a value in [-180, 180). A near-reversal is forced to +180,
                // so the ship always turns the same way.
                if (Math.abs(slag) > 175f) slag = 180f;
                xs[k] = draaipunt.x;
                zs[k] = draaipunt.y;
                yaws[k] = eindYaw + slag * fractie;
            } else {
                float fractie = zacht(Math.min(1f, (tijd - uit - DRAAI) / tc));
                xs[k] = draaipunt.x + (ligplek.x - draaipunt.x) * fractie;
                zs[k] = draaipunt.y + (ligplek.y - draaipunt.y) * fractie;
                yaws[k] = ligYaw;
            }
        }

        // Vaart per sample: snelheid, met teken naar de kijkrichting
        for (int k = 0; k < m; k++) {
            int a = Math.max(0, k - 1), b = Math.min(m - 1, k + 1);
            float vx = (xs[b] - xs[a]) / ((b - a) * STAP);
            float vz = (zs[b] - zs[a]) / ((b - a) * STAP);
            float sp = (float) Math.sqrt(vx * vx + vz * vz);
            double hx = -Math.sin(Math.toRadians(yaws[k])), hz = Math.cos(Math.toRadians(yaws[k]));
            // (hx, hz) is the unit heading for this yaw, the inverse of yaw(). A negative dot
            // product means moving backwards, as when backing in.
            vaarten[k] = (float) (vx * hx + vz * hz) >= 0 ? sp : -sp;
        }

        // Yaw doorlopend maken, zodat interpoleren de korte weg neemt
        for (int k = 1; k < m; k++) {
            // For example, 170 followed by -170 becomes 170 followed by 190, so interpolation
            // turns 20° rather than 340°. Stored yaws may leave [-180, 180).
            yaws[k] = yaws[k - 1] + Mth.wrapDegrees(yaws[k] - yaws[k - 1]);
        }
    }

    /** Afgelegde afstand op een tijdstip: optrekken, vaste vaart, afremmen. */
    private static double afstand(float tijd, float totaal, double l) {
        // v·(totaal - AANLOOP) = l, so the three phases add up to l. With l = 600 and totaal =
        // 126, v = 5 and a = 5/6.
        double v = l / (totaal - AANLOOP); // de top-snelheid
        double a = v / AANLOOP;            // versnelling
        if (tijd < AANLOOP) return a * tijd * tijd / 2;
        if (tijd > totaal - AANLOOP) {
            double r = totaal - tijd;
            return l - a * r * r / 2;
        }
        return v * AANLOOP / 2 + v * (tijd - AANLOOP);
    }

    /** Binair zoeken in de cumulatieve lengtes: de laatste sample met afstand tot en met {@code s}. */
    private static int zoek(double[] cum, double s) {
        int lo = 0, hi = cum.length - 1;
        // Keeps cum[lo] <= s. A distance at or past the end returns the second-to-last index.
        while (lo < hi - 1) {
            int mid = (lo + hi) >>> 1;
            if (cum[mid] <= s) lo = mid; else hi = mid;
        }
        return lo;
    }

    /** Catmull-Rom-spline door de stuurpunten, twaalf samples per stuk; het eindpunt komt er los bij. */
    private static List<double[]> spline(List<double[]> p) {
        List<double[]> uit = new ArrayList<>();
        int n = p.size();
        for (int i = 0; i < n - 1; i++) {
            double[] a = p.get(Math.max(0, i - 1)), b = p.get(i);
            double[] c = p.get(i + 1), d = p.get(Math.min(n - 1, i + 2));
            // t runs from 0 to 11/12, so c is left to the next segment; the last point is appended
            // after the loop.
            for (int s = 0; s < 12; s++) {
                double t = s / 12.0, t2 = t * t, t3 = t2 * t;
                double[] q = new double[2];
                for (int k = 0; k < 2; k++) {
                    q[k] = 0.5 * ((2 * b[k])
                            + (-a[k] + c[k]) * t
                            + (2 * a[k] - 5 * b[k] + 4 * c[k] - d[k]) * t2
                            + (-a[k] + 3 * b[k] - 3 * c[k] + d[k]) * t3);
                }
                uit.add(q);
            }
        }
        uit.add(p.get(n - 1));
        return uit;
    }

    /** Minecraft-yaw voor een richting (dx, dz). */
    static float yaw(double dx, double dz) {
        // Yaw 0 faces +z and 180 faces -z; for example, (0, -1) gives 180.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Smoothstep: 0 and 1 map to themselves with zero slope, so motion eases in and out.
     */
    private static float zacht(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3 - 2 * x);
    }

    public Stand stand(float t) {
        float verschil = t - VERTREK;
        // Before departure and after docking the ship lies on the anchor, at offset (0, 0).
        if (verschil <= 0 || verschil >= duur) return new Stand(0, 0, ligYaw, true, 0f);
        float k = verschil / STAP;
        int i = Math.min((int) k, xs.length - 2);
        float f = k - i;
        return new Stand(
                xs[i] + (xs[i + 1] - xs[i]) * f,
                zs[i] + (zs[i + 1] - zs[i]) * f,
                yaws[i] + (yaws[i + 1] - yaws[i]) * f,
                false,
                vaarten[i] + (vaarten[i + 1] - vaarten[i]) * f
        );
    }
}

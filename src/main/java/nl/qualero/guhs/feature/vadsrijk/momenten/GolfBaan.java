package nl.qualero.guhs.feature.vadsrijk.momenten;

/**
 * Het deterministische pad van de golf: pure wiskunde, zodat server en cliënt
 * uit dezelfde invoer (middelpunt, start-afstand, maximale straal) hetzelfde pad bepalen.
 *
 * <p>De straal groeit eerst met een smoothstep-aanzet (0 → [A]), daarna lineair
 * ([A] → [B]), daarna kwadratisch naar de eindstraal ([B] → [DUUR]), en blijft daarna staan.
 */
public record GolfBaan(double tx, double tz, double afstand, double rMax) {

    /** Tick waarop de aanzet in de lineaire etappe overgaat. */
    public static final int A = 60;
    /** Tick waarop de lineaire etappe stopt. */
    public static final int B = 200;
    /** Tick waarop de golf zijn eindstraal bereikt. */
    public static final int DUUR = 400;
    /** Totale scene-tijd. */
    public static final int SCENE = 470;
    /** Blokken vóór en voorbij de start-afstand waartussen de lineaire etappe loopt. */
    public static final double VOOR = 120.0;

    /** De straal (blokken rond het middelpunt) na [t] ticks. */
    public double straal(double t) {
        double zed = Math.max(0, afstand - VOOR);
        // The value is at least zed + 1, so the linear stage always grows.
        double topEen = Math.max(zed + 1, afstand + VOOR);
        // The end radius is at least 200 blocks past topEen, even when rMax is smaller.
        double doel = Math.max(rMax, topEen + B);
        if (t <= 0) return 0;
        if (t < A) return zed * glad(t / (double) A);
        if (t < B) return zed + (topEen - zed) * (t - A) / (double) (B - A);
        if (t < DUUR) {
            double v0 = (topEen - zed) / (double) (B - A);
            double d = t - B, dur = (double) (DUUR - B);
            // Example: afstand 500 and rMax 1450 give zed 380, topEen 620 and doel 1450. v0 is
            // about 1.714, a is about 0.01218, and at t = 400 the result is 620 + 342.9 + 487.1 =
            // 1450.
            double a = (doel - topEen - v0 * dur) / (dur * dur); // sluit met snelheid v0 aan en eindigt precies op doel bij DUUR
            return topEen + v0 * d + a * d * d;
        }
        return doel;
    }

    /** Of het punt ([x], [z]) bij tick [t] binnen de golf ligt. */
    public boolean heel(double x, double z, double t) {
        double r = straal(t);
        double dx = x - tx, dz = z - tz;
        // This is a strict comparison on squares, so a point exactly on the radius is outside, and
        // at t <= 0 nothing is inside.
        return dx * dx + dz * dz < r * r;
    }

    private static double glad(double f) {
        return f * f * (3.0 - 2.0 * f); // smoothstep 3f²−2f³
    }
}

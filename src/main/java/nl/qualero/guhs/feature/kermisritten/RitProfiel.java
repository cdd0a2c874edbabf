package nl.qualero.guhs.feature.kermisritten;

/**
 * Draaiprofiel van een rit: optrekken, gelijkmatig draaien en afremmen.
 *
 * @param duur lengte van de rit in ticks
 * @param aanloop duur van de aanloop en van de afloop in ticks
 * @param omwentelingen hoe vaak er om de as wordt gedraaid
 */
public record RitProfiel(int duur, int aanloop, int omwentelingen) {

    /**
     * The area under a trapezoid is v·(duur − aanloop), so v is the total angle divided by that.
     * For example, duur 200, aanloop 40 and 4 turns give v = 8π/160 = π/20 rad per tick. duur must
     * be greater than aanloop.
     */
    private double vaart() {
        // topsnelheid van het trapeziumprofiel
        return omwentelingen * Math.PI * 2.0 / (duur - aanloop);
    }

    /** Hoek om de as op tijdstip t. */
    public double hoek(double t) {
        double v = vaart();
        if (t <= 0) return 0;
        if (t >= duur) return omwentelingen * Math.PI * 2.0;

        if (t < aanloop) {
            // Both ramp formulas meet the cruise line at t = aanloop. With the example numbers,
            // v·40²/80 and v·(40 − 20) both give π.
            return v * t * t / (2 * aanloop);
        } else if (t < duur - aanloop) {
            return v * (t - aanloop / 2.0);
        } else {
            double rest = duur - t;
            return omwentelingen * Math.PI * 2.0 - v * rest * rest / (2 * aanloop);
        }
    }

    /** Snelheid als deel van de topsnelheid, tussen 0 en 1. */
    public double vaartNu(double t) {
        if (t <= 0 || t >= duur) return 0;
        // The speed rises linearly over the run-up, holds at 1 and falls linearly over the
        // run-down. Without the cap of 1 a short cruise would overshoot.
        return Math.min(1.0, Math.min(t / aanloop, (duur - t) / aanloop));
    }
}

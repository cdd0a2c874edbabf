package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * De zeldzaamheden van uitrusting. Elke zeldzaamheid bepaalt kleur, aantal bonussen,
 * stat-factor en gewicht bij het rollen.
 *
 * <p>`gewicht` stuurt de kans: hoe zeldzamer, hoe lager het gewicht.</p>
 */
public enum Zeldzaamheid {
    // rgb, minBonus, maxBonus, factor, gewicht
    GEWOON(0xB0B0B0, 1, 1, 1.00, 600),
    /**
     * With geluk 1 the weights sum to 1000: GEWOON 60%, ONGEWOON 26%, ZELDZAAM 10%, EPISCH 3%,
     * LEGENDARISCH 0.8% and GUHDDELIJK 0.2%.
     */
    ONGEWOON(0x55DD55, 1, 2, 1.10, 260),
    ZELDZAAM(0x4A9DFF, 2, 3, 1.22, 100),
    EPISCH(0xB45CFF, 3, 4, 1.36, 30),
    LEGENDARISCH(0xFF9A1F, 4, 5, 1.52, 8),
    GUHDDELIJK(0xFF5FC8, 5, 5, 1.75, 2);

    /** De kleur (RGB) van de naam. */
    public final int rgb;
    public final int minBonus, maxBonus;
    public final double factor;
    /** Het rolgewicht: hoe zeldzamer, hoe lager. */
    public final int gewicht;

    Zeldzaamheid(int rgb, int minBonus, int maxBonus, double factor, int gewicht) {
        this.rgb = rgb;
        this.minBonus = minBonus;
        this.maxBonus = maxBonus;
        this.factor = factor;
        this.gewicht = gewicht;
    }

    /** Vertaalsleutel van de zeldzaamheid. */
    public String key() {
        return "vadsrijk.kern.zeldzaamheid." + name().toLowerCase(java.util.Locale.ROOT);
    }

    public static Zeldzaamheid van(String n) {
        try {
            // Matching ignores case, and unknown names give GEWOON, but a null name throws.
            return valueOf(n.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GEWOON;
        }
    }

    /** Rolt een zeldzaamheid op gewicht. `geluk` weegt per band mee (gewicht × geluk^band),
     *  tot band `GELUK_TOT`. */
    public static Zeldzaamheid rol(RandomSource r, double geluk) {
        double[] w = new double[values().length];
        double som = 0;
        for (Zeldzaamheid z : values()) {
            // The exponent stops at GELUK_TOT, so LEGENDARISCH and GUHDDELIJK get the same boost
            // as EPISCH. With geluk 2, EPISCH gets 30 × 8 = 240 and GUHDDELIJK 2 × 8 = 16. Geluk 0
            // leaves only GEWOON, since 0^0 is 1.
            w[z.ordinal()] = z.gewicht * Math.pow(geluk, Math.min(z.ordinal(), GELUK_TOT));
            som += w[z.ordinal()];
        }
        double x = r.nextDouble() * som;
        for (Zeldzaamheid z : values()) {
            x -= w[z.ordinal()];
            if (x < 0) return z;
        }
        // This is reached only if rounding leaves x at or above zero after all bands.
        return GEWOON;
    }

    /** Hoogste band waarvoor geluk nog zwaarder weegt. */
    public static final int GELUK_TOT = 3;
}

package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Waar de beek loopt en hoe diep. De ruis hangt alleen van de wereldseed af, zodat iedere
 * aanroeper dezelfde waterlijnen ziet.
 */
public final class Beek {

    public static final double BREED_MIN = 1.1;
    public static final double BREED_MAX = 2.6;
    public static final double DIEP_DEEL = 0.45;

    /** Ruisschalen in blokken en het aandeel van de snelle kronkelruis. */
    private static final double SCHAAL = 120, KRONKEL = 34, KRONKEL_DEEL = 0.32, BREED_SCHAAL = 90;
    private static final long ZOUT = 20_261_021L;

    private record Ruis(long seed, SimplexNoise traag, SimplexNoise snel, SimplexNoise breed) {}
    /**
     * Holds the noise for one seed only; a call with another seed replaces it. Reading it into a
     * local keeps one consistent record if another thread replaces it meanwhile.
     */
    private static volatile Ruis ruis;

    private static Ruis ruis(long seed) {
        Ruis r = ruis;
        if (r == null || r.seed() != seed) {
            // The three noises draw from one generator in this fixed order; reordering them or
            // changing ZOUT moves every stream.
            RandomSource rnd = new LegacyRandomSource(seed ^ ZOUT);
            r = new Ruis(seed, new SimplexNoise(rnd), new SimplexNoise(rnd), new SimplexNoise(rnd));
            ruis = r;
        }
        return r;
    }

    /** ~0 rond (x,z) = midden op de beek; weg van nul = landinwaarts. */
    public static double waarde(long seed, int x, int z) {
        Ruis r = ruis(seed);
        return r.traag().getValue(x / SCHAAL, z / SCHAAL)
                + KRONKEL_DEEL * r.snel().getValue(x / KRONKEL, z / KRONKEL);
    }

    /** Benaderde afstand tot de beek, in blokken; 99 als de kolom ver van de beek ligt. */
    public static double afstand(long seed, int x, int z) {
        double v = waarde(seed, x, z);
        // Quick exit far from a zero crossing; 99 is above BREED_MAX, so diepte gives 0.
        if (Math.abs(v) > 0.2) return 99;
        double gx = (waarde(seed, x + 1, z) - waarde(seed, x - 1, z)) * 0.5;
        double gz = (waarde(seed, x, z + 1) - waarde(seed, x, z - 1)) * 0.5;
        // Distance is roughly |v| divided by the gradient from central differences, e.g. v = 0.02
        // with a gradient of 0.01 per block gives 2 blocks. The 1e-4 floor avoids dividing by zero
        // on flat spots.
        return Math.abs(v) / Math.max(Math.sqrt(gx * gx + gz * gz), 1e-4);
    }

    /** Halve waterbreedte op deze kolom. */
    public static double breed(long seed, int x, int z) {
        double t = 0.5 + 0.5 * ruis(seed).breed().getValue(x / BREED_SCHAAL, z / BREED_SCHAAL);
        // Noise in -1..1 maps to 0..1 and is clamped, so the half width stays within 1.1..2.6.
        return BREED_MIN + (BREED_MAX - BREED_MIN) * Math.max(0, Math.min(1, t));
    }

    /** Waterdiepte op deze kolom: 0 geen water, 1 oever, 2 diep. */
    public static int diepte(long seed, int x, int z) {
        double d = afstand(seed, x, z);
        if (d > BREED_MAX) return 0;
        double b = breed(seed, x, z);
        // E.g. b = 2.0: deep below 0.9 blocks from the centre line, bank below 2.0.
        return d < b * DIEP_DEEL ? 2 : d < b ? 1 : 0;
    }

    private Beek() {}
}

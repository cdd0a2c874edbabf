package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import net.minecraft.util.Mth;

/**
 * Vaarfysica van het zeilbootje, los van de entity.
 *
 * <ol>
 *   <li>Vaart: gas bouwt op naar een topsnelheid die met de wind meeademt, loslaten laat
 *       uitrollen, achteruit gaat op een kwart van de top.</li>
 *   <li>Draai: bij stilstand draait het bootje het snelst, bij hoge vaart trager.</li>
 *   <li>De kringstroom: in de band van een ellips draait de stroom de neus naar binnen,
 *       neemt de beweging naar buiten weg en duwt het bootje terug.</li>
 * </ol>
 */
public final class BootFysica {

    private BootFysica() {}

    /** Topsnelheid = rijsnelheid van het rijdier x deze factor. */
    public static final double TOP_FACTOR = 2.0;
    /** Versnelling per tik bij gas. */
    public static final double ACC = 0.012;
    /** Achteruit: fractie van de topsnelheid. */
    public static final double ACHTERUIT = 0.25;
    /** Uitrol: deel van de vaart dat per tik zonder gas overblijft. */
    public static final double UITROL = 0.985;
    /** Maximale afname van de vaart per tik. */
    public static final double REM = 0.025;

    /** Draaisnelheid in graden per tik bij stilstand. */
    public static final float DRAAI_LANGZAAM = 3.6f;
    public static final float DRAAI_SNEL = 2.0f; // bij topsnelheid
    /** Duw van de stroom naar binnen bij volle diepte. */
    public static final double DUW_MAX = 0.30;
    /** Maximale draai van de neus door de stroom, in graden per tik. */
    public static final double DRAAI_STROOM = 2.5;

    /**
     * Elliptische stroom die het bootje binnen de ring houdt.
     *
     * @param cx middelpunt, X
     * @param cz middelpunt, Z
     * @param a halve as van de ellips langs X
     * @param b halve as van de ellips langs Z
     * @param binnen ellips-afstand vanaf waar er stroom staat
     * @param buiten ellips-afstand waar de stroom volle diepte bereikt
     */
    public record Kringstroom(double cx, double cz, double a, double b,
                               double binnen, double buiten) {

        /** Genormaliseerde ellips-afstand: 1.0 is de rand van de ellips. */
        public double r(double x, double z) {
            // For example, a=100 and b=50 with an offset of (50, 25) give u=v=0.5 and r ≈ 0.71.
            double u = (x - cx) / a;
            double v = (z - cz) / b;
            return Math.sqrt(u * u + v * v);
        }

        /** Hoe diep je in de band vaart: 0 tot de binnenrand, 1 op de buitenrand. */
        public double diepte(double x, double z) {
            double r = r(x, z);
            // Not capped at 1: beyond the outer edge diepte grows on. For example, binnen 0.9 and
            // buiten 1.0 give 0.5 at r=0.95 and 2.0 at r=1.1.
            return r <= binnen ? 0 : (r - binnen) / (buiten - binnen);
        }

        /** Eenheidsrichting loodrecht op de ellips, naar buiten. */
        public double[] naarBuiten(double x, double z) {
            // This is the gradient of (x/a)² + (z/b)², halved. At the exact centre it has no
            // direction, so the code falls back to +X.
            double nx = (x - cx) / (a * a); // gradient van de ellips
            double nz = (z - cz) / (b * b);
            double l = Math.sqrt(nx * nx + nz * nz);
            return l < 1.0e-9 ? new double[]{1, 0} : new double[]{nx / l, nz / l};
        }

        public boolean binnen(double x, double z) {
            return r(x, z) < buiten;
        }
    }

    /** Resultaat van een tik fysica. */
    public record Stap(double vaart, float draai, double dx, double dz, double diepte) {}

    /**
     * Windrichting in graden: draait langzaam mee met de speltijd en slingert er zacht
     * omheen.
     */
    public static float windRichting(long gameTijd) {
        // One full turn every 48000 ticks, with a ±35° swing over about 15000 ticks. The result is
        // wrapped to -180..180.
        double graden = gameTijd / 48000.0 * 360.0 + 35.0 * Math.sin(gameTijd / 2400.0);
        return (float) Mth.wrapDegrees(graden);
    }

    /** Met de wind mee: +1 recht mee, -1 recht tegen in. */
    public static double windMee(float graden, long gameTijd) {
        // The cosine of the angle between the heading and the wind direction; 0 means a side wind.
        return Math.cos(Math.toRadians(Mth.wrapDegrees(graden - windRichting(gameTijd))));
    }

    /**
     * Factor op de topsnelheid door de wind: 0,85 recht tegen de wind in tot 1,15 recht
     * met de wind mee.
     */
    public static double windFactor(float graden, long gameTijd) {
        // A side wind (windMee 0) gives 1.0, exactly the top speed.
        return 0.85 + 0.3 * (1.0 + windMee(graden, gameTijd)) / 2.0;
    }

    /**
     * Eén tik. Gas 1 = vooruit, -1 = achteruit, 0 = uitrollen. Bij {@code kring} null is
     * er geen stroom.
     */
    public static Stap stap(double x, double z, float yaw, double vaart, double gas, double stuur,
                            double top, long gameTijd, Kringstroom kring) {
        // Draaien gaat het vlotst bij stilstand en trager naarmate de vaart de top nadert.
        double beweging = top <= 0 ? 0 : Mth.clamp(Math.abs(vaart) / top, 0, 1);
        // Turning is 3.6° at rest and 2.0° at top speed, for example 2.8° at half the top. A top
        // of 0 or less counts as rest.
        float draai = (float) (-stuur * (DRAAI_LANGZAAM + (DRAAI_SNEL - DRAAI_LANGZAAM) * beweging));

        double diepte = kring == null ? 0 : kring.diepte(x, z);
        double[] uit = kring == null ? null : kring.naarBuiten(x, z);
        if (diepte > 0) {
            // De stroom draait de neus naar binnen, begrensd naar de diepte.
            float naarBinnen = (float) (Mth.atan2(uit[0], -uit[1]) * Mth.RAD_TO_DEG);
            // Inward is the yaw of -uit under Minecraft's convention, where forward is (-sin,
            // cos).
            float afwijk = Mth.wrapDegrees(naarBinnen - (yaw + draai));
            // The pull is measured after the player's steering, so it can cancel that steering. At
            // diepte 0.4 it adds at most ±1°.
            draai += (float) Mth.clamp(afwijk, -DRAAI_STROOM * Math.min(1, diepte),
                    DRAAI_STROOM * Math.min(1, diepte));
        }
        float nieuwYaw = yaw + draai;

        // Doelvaart: met gas naar de top (met wind), achteruit een deel ervan, anders uitrollen.
        double doel;
        if (gas > 0) {
            // Partial throttle scales the target; values above 1 count as 1.
            doel = top * windFactor(nieuwYaw, gameTijd) * Math.min(1.0, gas);
        } else if (gas < 0) {
            // Reversing aims at a fixed quarter of the top, regardless of wind or throttle size.
            doel = -top * ACHTERUIT;
        } else {
            doel = vaart * UITROL;
        }
        double v = vaart;
        // Coasting multiplies by 0.985 each tick without the REM cap, so 0.5 becomes 0.4925,
        // halving in about 46 ticks.
        if (gas == 0) {
            v = doel;
        } else if (doel > v) {
            // Speeding up is at most 0.012 per tick, so 0 to 0.6 takes 50 ticks. Slowing or
            // reversing under throttle is at most 0.025 per tick.
            v += Math.min(ACC, doel - v);
        } else {
            v -= Math.min(REM, v - doel);
        }
        // Tiny leftovers snap to 0, so coasting ends at a standstill.
        if (Math.abs(v) < 1.0e-4) {
            v = 0;
        }

        // Verplaatsing langs de nieuwe neus.
        double rad = nieuwYaw * Mth.DEG_TO_RAD;
        // Movement follows the heading after both steering and the current's turn.
        double dx = -Math.sin(rad) * v;
        double dz = Math.cos(rad) * v;

        if (diepte > 0) {
            double weg = Math.min(1, diepte);
            // De beweging naar buiten wordt weggenomen, naar mate van de diepte.
            double naarBuiten = dx * uit[0] + dz * uit[1];
            // Only outward motion is taken away, in proportion to the depth. Inward motion is
            // kept.
            if (naarBuiten > 0) {
                dx -= uit[0] * naarBuiten * weg;
                dz -= uit[1] * naarBuiten * weg;
            }
            // Daarbovenop duwt de stroom naar binnen, extra voorbij de buitenrand.
            double duw = DUW_MAX * weg + (diepte > 1 ? Math.min(0.3, (diepte - 1) * 0.3) : 0);
            // The push is 0.3 at the outer edge and 0.45 at diepte 1.5. It stops growing at 0.6
            // from diepte 2 on.
            dx -= uit[0] * duw;
            dz -= uit[1] * duw;
        }
        return new Stap(v, draai, dx, dz, diepte);
    }
}

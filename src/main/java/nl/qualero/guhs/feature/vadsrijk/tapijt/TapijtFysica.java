package nl.qualero.guhs.feature.vadsrijk.tapijt;

import net.minecraft.util.Mth;

/**
 * Pure fysica voor het Vliegend Tapijt. Geen Minecraft‑state: numerieke invoer →
 * numerieke uitvoer.
 *
 * <p>Begrippen:
 * <ul>
 *   <li><b>yaw (graden)</b> — 0 = Minecraft‑zuid (+Z).
 *   <li><b>fwd</b> = (-sin yaw, cos yaw) de rijrichting.
 *   <li><b>top</b> — de vol‑gas grondsnelheid.
 * </ul>
 *
 * <p>Horizontaal: <b>gedreven</b> versnelling naar de bediende richting, <b>grip</b> die de
 * snelheid naar de neus draait, en een <b>lineaire snelheidsclamp</b> op {@code top}.
 * Verticaal: een <b>veer</b> naar de zweefhoogte, met hoppen als directe sprongsnelheid.
 */
public final class TapijtFysica {

    public static final double RUITER = 1.6;       // hoogte van de ruiter boven het tapijt
    public static final double MIN_HOOGTE = 0.15;  // ondergrens van de zweefhoogte boven de bodem
    public static final double HOP_VENSTER = 0.30; // marge rond het veerdoel waarbinnen hoppen mag
    public static final double DRIFT_HOEK = 110.0; // tot deze hoek (graden) tussen snelheid en neus werkt de grip

    private TapijtFysica() {}

    /** Horizontale staat: snelheid + wereld‑yaw + de (geclampte) draai van deze tik. */
    public record Horizontaal(double vx, double vz, float yaw, float draai) {
        public double snelheid() { return Math.sqrt(vx * vx + vz * vz); }
    }

    /** Eenheidsvector vooruit voor een wereld‑yaw. */
    public static double[] richting(float yaw) {
        // The factor is cast to float, as in stap, so richting and stap give the same direction
        // for the same yaw. yaw 90 gives (-1, 0), which is -X.
        double r = yaw * (float) (Math.PI / 180.0);
        return new double[] {-Math.sin(r), Math.cos(r)};
    }

    /**
     * Eén horizontale tik.
     *
     * @param kijkYaw de yaw waar de speler heen kijkt; het tapijt draait daar traag naartoe
     * @param fwdIn vooruit/achteruit −1..1 (W = 1, S = −1)
     * @param strafeIn zijwaarts −1..1
     * @param top huidige vol‑gas grondsnelheid
     */
    public static Horizontaal stap(double vx, double vz, float yaw, float kijkYaw,
                                   double fwdIn, double strafeIn, double top, TapijtBalans.Knoppen k) {
        // ── Traag draaien richting de kijkrichting, begrensd op draaiMax ──
        float verschil = Mth.wrapDegrees(kijkYaw - yaw);
        // wrapDegrees keeps the difference within ±180, so the carpet turns the short way. With
        // draaiVolg 0.2, a 90° gap asks for 18°, which is then capped at draaiMax.
        float draai = (float) Mth.clamp(verschil * k.draaiVolg(), -k.draaiMax(), k.draaiMax());
        float nieuwYaw = yaw + draai;

        double r = nieuwYaw * (float) (Math.PI / 180.0);
        double sin = Math.sin(r), cos = Math.cos(r);
        double fx = -sin, fz = cos;           // vooruit

        double v = Math.sqrt(vx * vx + vz * vz);
        double vooruit = vx * fx + vz * fz;   // snelheid langs vooruit

        // Remmen: S drukken terwijl je voorwaarts glijdt haalt eerst snelheid weg.
        if (fwdIn < 0 && vooruit > 0.01) {
            // Braking removes at most the current speed, so it stops the carpet but never reverses
            // it.
            double neem = Math.min(v, k.remmen() * top * -fwdIn);
            if (v > 1.0e-9) {
                vx -= (vx / v) * neem;
                vz -= (vz / v) * neem;
            }
            // The S press is used up by braking, so it does not also drive backwards in this tick.
            fwdIn = 0;
        }

        // ── Gedreven versnelling naar de bediende richting ──
        double in = fwdIn > 0 ? Math.min(1, fwdIn) : (fwdIn < 0 ? -k.achteruit() : 0);
        double stIn = Mth.clamp(strafeIn, -1, 1) * k.zijwaarts();
        double l = Math.sqrt(in * in + stIn * stIn);
        boolean duwt = false;
        if (l > 1.0e-9 && top > 0) {
            // This rotates the (strafe, forward) input into world axes. Forward is (-sin, cos) and
            // strafe is (cos, sin).
            double dx = stIn * cos - in * sin;   // bedienrichting in wereld-(x,z)
            double dz = in * cos + stIn * sin;
            dx /= l;
            dz /= l;
            // The push shrinks linearly to 0 as the speed along the input reaches doel, and it
            // never pulls back. With versnelling 0.1, top 1 and langs 0.5, duw is 0.05. doel is
            // positive here because l and top are.
            double doel = top * Math.min(1, l);
            double langs = vx * dx + vz * dz;    // huidige snelheid langs de bedienrichting
            double duw = k.versnelling() * top * Math.max(0, 1 - langs / doel);
            vx += dx * duw;
            vz += dz * duw;
            // Only forward throttle counts as driving, so strafe or reverse input still lets the
            // carpet slide out.
            duwt = fwdIn > 0;                    // vooruit-gas = rijden, geen glijden
        }

        // Glijden: zonder vooruit-gas glijdt het tapijt uit.
        if (!duwt) {
            vx *= k.uitglijden();
            vz *= k.uitglijden();
        }

        // Grip: draai de snelheid naar de neus (zolang de hoek binnen DRIFT_HOEK blijft),
        // daarna lineair begrenzen op top.
        v = Math.sqrt(vx * vx + vz * vz);
        if (v > 1.0e-6 && fwdIn >= 0) {
            // This is the signed angle between the velocity and the nose. Rotating by -a·grip
            // turns the velocity toward the nose, and grip 1 aligns it fully.
            double a = Math.atan2(fx * vz - fz * vx, vx * fx + vz * fz);
            // Beyond DRIFT_HOEK, for example when sliding backwards, the velocity is left
            // unrotated.
            if (Math.abs(a) < Math.toRadians(DRIFT_HOEK)) {
                double grip = fwdIn > 0 ? k.grip() : k.gripGlijden();
                double draaiV = -a * grip;
                double c = Math.cos(draaiV), s = Math.sin(draaiV);
                double nx = vx * c - vz * s, nz = vx * s + vz * c;
                vx = nx;
                vz = nz;
            }
        }
        v = Math.sqrt(vx * vx + vz * vz);
        // Scaling keeps the direction and only caps the length.
        if (v > top && v > 1.0e-9) {
            vx *= top / v;
            vz *= top / v;
        }
        // This uses v from before the cap. It only matters far below top.
        if (v < 1.0e-4 && in == 0 && stIn == 0) {       // bijna stil zonder invoer → echt stilstaan
            vx = 0;
            vz = 0;
        }
        return new Horizontaal(vx, vz, nieuwYaw, draai);
    }

    /**
     * Zweefdoel: de beschikbare ruimte min de ruiter, geklemd tussen {@link #MIN_HOOGTE}
     * en de zweefhoogte.
     *
     * @param ruimte lucht tussen bodem en plafond, blokken
     */
    public static double doelHoogte(double ruimte, TapijtBalans.Knoppen k) {
        // ruimte 3 gives 3 - 1.6 = 1.4, then the clamp to MIN_HOOGTE..zweefhoogte.
        return Mth.clamp(ruimte - RUITER, MIN_HOOGTE, k.zweefhoogte());
    }

    /** Mag de drager hoppen (hoogte bekend en binnen het hop‑venster rond het doel)? */
    public static boolean magHoppen(double hoogte, double doel) {
        // A NaN or infinite height means no ground was found, so hopping is not allowed.
        return !Double.isNaN(hoogte) && !Double.isInfinite(hoogte) && Math.abs(hoogte - doel) < HOP_VENSTER;
    }

    /**
     * Verticale snelheid per tick.
     *
     * <p>Hoppen zet de snelheid direct op {@code hopV}. Anders veert de drager lineair naar het
     * doel, begrensd door {@code omhoogAcc} bij stijgen en {@code zwaarte} bij dalen; zonder
     * bekende hoogte valt hij. Boven doel + {@code hopMax} wordt niet verder gestegen.
     */
    public static double verticaal(double hoogte, double vy, double hopV, double doel, TapijtBalans.Knoppen k) {
        if (hopV > 0) {
            vy = hopV;  // hoppen: neem de sprongsnelheid over
        } else {
            boolean vrij = Double.isNaN(hoogte) || Double.isInfinite(hoogte);
            // The spring target is scaled by veer and capped. Without a known height the target is
            // full fall speed.
            double wil = vrij ? -k.valMax()
                    : Mth.clamp((doel - hoogte) * k.veer(), -k.valMax(), k.omhoogMax());
            // vy moves toward wil by at most omhoogAcc up or zwaarte down per tick, without
            // overshooting.
            if (wil > vy) {
                vy = Math.min(wil, vy + k.omhoogAcc());
            } else {
                vy = Math.max(wil, vy - k.zwaarte());
            }
        }
        if (!Double.isNaN(hoogte) && !Double.isInfinite(hoogte)) {
            // The ceiling also limits hops. With doel 1, hopMax 2, height 2.5 and vy 1, vy becomes
            // 0.5.
            double plafond = doel + k.hopMax();
            if (hoogte + vy > plafond) {
                // Boven het plafond niet stijgen; eronder precies tot het plafond.
                vy = hoogte > plafond ? Math.min(vy, 0) : plafond - hoogte;
            }
        }
        return vy;
    }

    /**
     * [roll°, pitch°], gedempt naar het doel: roll uit draai en zijdrift (begrensd op
     * {@code kantelingMax}), pitch uit de versnelling.
     */
    public static float[] kanteling(float roll, float pitch, float draai, double zijDrift, double versnelling, TapijtBalans.Knoppen k) {
        double max = k.kantelingMax();
        double doelRoll = Mth.clamp(draai * k.kanteling() + zijDrift * 18 * Math.signum(k.kanteling()), -max, max);
        double doelPitch = Mth.clamp(-versnelling * 120, -7, 7);   // max ±7 graden
        // Each tick closes 15% of the roll gap and 12% of the pitch gap.
        return new float[] {(float) (roll + (doelRoll - roll) * 0.15), (float) (pitch + (doelPitch - pitch) * 0.12)};
    }

    /**
     * Anti-cheat: verder bewogen dan top over deze ticks kan halen (met marge + 1 blok speling)?
     */
    public static boolean teSnel(double afstand, int ticks, double top, TapijtBalans.Knoppen k) {
        // top 0.5, serverMarge 1.2 and 20 ticks allow 12 + 1 = 13 blocks.
        return afstand > top * k.serverMarge() * ticks + 1.0;
    }

    /**
     * Anti-cheat: hoger dan zweefhoogte + hopMax + 1,25 blok en niet snel aan het dalen?
     */
    public static boolean teHoog(double hoogte, double dalen, TapijtBalans.Knoppen k) {
        // A carrier descending at 0.3 or more per tick is not flagged, even when too high.
        return !Double.isNaN(hoogte) && !Double.isInfinite(hoogte)
                && hoogte > k.zweefhoogte() + k.hopMax() + 1.25 && dalen < 0.3;
    }

    /**
     * Afstand die het tapijt nog uitglijdt vanaf snelheid {@code v}; oneindig zonder demping.
     *
     * @param v horizontale snelheid (blokken/tick)
     */
    public static double uitglijAfstand(double v, TapijtBalans.Knoppen k) {
        double f = k.uitglijden();
        // This is the sum v·f + v·f² + … from the per-tick uitglijden factor. With v 0.5 and f 0.9
        // it gives 4.5 blocks.
        return f >= 1 ? Double.POSITIVE_INFINITY : v * f / (1 - f);
    }

}

package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import java.util.Arrays;
import java.util.Random;

/**
 * Rekenwerk voor het steekspel: beweging over de baan, slagen, treffers en
 * gesimuleerde tegenstanders.
 */
public final class SteekRit {
    /**
     * Half the track length; the full track is 88 blocks, the distance vMax is built for.
     */
    public static final double HALF = 44.0;
    /** Zijdelingse afstand van een ruiter tot het midden van de baan. */
    public static final double ZIJ = 2.6;

    /** Duur van een rit in ticks. */
    public static final int DUUR = 110;
    /** Ticks van versnellen aan het begin en afremmen aan het eind. */
    public static final int AANLOOP = 24;
    /** Tick waarop de lansen treffen. */
    public static final int KLAP = 55;
    /** Rond deze tick wisselt de tegenstander voor het laatst van schild. */
    public static final int SLOT = 47;
    public static final int SCHILD_TOT = 53;

    private SteekRit() {}

    /** Ticks waarop geslagen moet worden. */
    public static final int[] SLAGEN = {10, 22, 34};
    /** Grootste afwijking in ticks voor een perfecte en voor een goede slag. */
    public static final int PERFECT = 3;
    /**
     * A slag off by up to 3 ticks is perfect, by 4 to 6 it is good, and beyond that it misses.
     */
    public static final int GOED = 6;

    /** Aantal ritten per stand. */
    public static final int RITTEN = 3;

    /** Schildhoogtes. */
    public static final int LAAG = 0;
    /**
     * Shield heights are used as indices into Stijl.dekt and taken modulo 3, so they must stay 0,
     * 1, 2.
     */
    public static final int MIDDEN = 1;
    public static final int HOOG = 2;

    /** Trefpunten. */
    public static final int LUCHT = 0;
    public static final int SCHILD = 1;
    public static final int BUIK = 2;
    public static final int PLUIM = 3;

    /** Hoogtes waarop gemikt wordt. */
    public static final double H_PLUIM = 3.85;
    public static final double H_BUIK = 2.55;
    public static final double H_ENKEL = 1.55;

    /** Afstand waarmee een richtfout in graden naar blokken wordt omgerekend. */
    public static final double AFSTAND = 16.0 * vMax();

    /** Topsnelheid in blokken per tick, zodat de rit precies de hele baan aflegt. */
    public static double vMax() {
        // Speeding up and slowing down each cover AANLOOP × v/2, and cruising covers (DUUR −
        // 2·AANLOOP) × v. Together that is (DUUR − AANLOOP) × v = 88, so v = 88/86 ≈ 1.023.
        return 88.0 / (DUUR - AANLOOP);
    }

    /**
     * Afgelegde afstand over de baan in blokken na {@code t} ticks: versnellen,
     * constante snelheid, afremmen.
     */
    public static double afstand(double t) {
        double v = vMax(), a = v / AANLOOP, lengte = HALF * 2;
        if (t <= 0) {
            return 0;
        }
        if (t >= DUUR) {
            return lengte;
        }
        if (t < AANLOOP) {
            return 0.5 * a * t * t;
        }
        // Mirror of the speed-up: distance left before the end is ½·a·d².
        if (t > DUUR - AANLOOP) {
            double d = DUUR - t;
            return lengte - 0.5 * a * d * d;
        }
        // At KLAP (t = 55) this is 12v + 31v = 43 × 88/86 = 44 = HALF, so both riders meet
        // mid-track.
        return 0.5 * v * AANLOOP + v * (t - AANLOOP);
    }

    /** Beoordeling van slag {@code i} op tick {@code t}: 0 mis, 1 goed, 2 perfect. */
    public static int slag(int i, double t) {
        // Early and late count the same. i must be 0 to 2.
        double d = Math.abs(t - SLAGEN[i]);
        return d <= PERFECT ? 2 : d <= GOED ? 1 : 0;
    }

    /**
     * Wiebel van het richtpunt als {x, y}; de fases komen uit {@code claim}, de
     * uitslag groeit met het aantal slagen.
     */
    public static double[] zwabber(long claim, double t, int slagen) {
        // Each phase takes 10 bits of claim, so 0..1023 / 163 gives about 0 to 6.28 radians,
        // roughly one full cycle.
        double fx = (claim & 0x3FFL) / 163.0, fy = ((claim >> 10) & 0x3FFL) / 163.0;
        // The amplitude goes from 0.45 with no slagen to 1.05 with three, so a good run wobbles
        // more.
        double a = 0.45 + 0.2 * slagen;
        return new double[] {
                a * (Math.sin(t * 0.29 + fx) + 0.5 * Math.sin(t * 0.67 + fy)),
                a * (Math.cos(t * 0.23 + fy) + 0.5 * Math.sin(t * 0.59 + fx)) };
    }

    /**
     * Wat een lans raakt bij zijdelingse afwijking {@code dx} en hoogte
     * {@code hoogte}, gegeven het schild van de ander.
     */
    public static int trefpunt(double dx, double hoogte, int schild) {
        double a = Math.abs(dx);
        // Pluim is the narrowest zone (±0.62). A low hit scores only against a low shield;
        // otherwise it counts as air.
        if (hoogte >= 3.4 && hoogte <= 4.35 && a <= 0.62) {
            return schild == HOOG ? SCHILD : PLUIM;
        }
        if (hoogte >= 1.95 && hoogte < 3.4 && a <= 0.85) {
            return schild == MIDDEN ? SCHILD : BUIK;
        }
        if (hoogte >= 1.1 && hoogte < 1.95 && a <= 0.85) {
            return schild == LAAG ? SCHILD : LUCHT;
        }
        return LUCHT;
    }

    /** Het trefpunt dat een schild afdekt. */
    public static int bedekt(int schild) {
        // LAAG maps to LUCHT, matching trefpunt, where an unshielded low hit is a miss.
        return schild == HOOG ? PLUIM : schild == MIDDEN ? BUIK : LUCHT;
    }

    /**
     * Punten voor een rit: naar het trefpunt, plus één voor alle slagen en één
     * als de lans van de ander afgeweerd werd.
     */
    public static int punten(int raak, int slagen, boolean afgeweerd) {
        // At most 3 + 1 + 1 = 5 per ride, so 15 over RITTEN rides.
        return (raak == PLUIM ? 3 : raak == BUIK ? 2 : raak == SCHILD ? 1 : 0)
                + (slagen >= 3 ? 1 : 0)
                + (afgeweerd ? 1 : 0);
    }

    /** Sterren voor een stand; nul bij geen winst. */
    public static int sterren(int ik, int hij) {
        // A tie gives 0. For example, 12–11 gives 3 stars and 9–4 gives 2.
        return ik <= hij ? 0 : ik >= 12 ? 3 : ik >= 9 ? 2 : 1;
    }

    /**
     * Hoe een tegenstander rijdt.
     *
     * @param slagKans    kans om per slag raak te slaan
     * @param richtfout   richtfout in graden
     * @param mikPluim    kans dat hij op de pluim mikt
     * @param mikEnkel    kans dat hij laag mikt
     * @param wissels     aantal schildwissels per rit
     * @param laatste     hoeveel ticks voor {@link #SLOT} de laatste wissel ongeveer valt
     * @param dekt        kansen op een laag, midden en hoog schild
     * @param truc        kans op een schijnwissel
     */
    public record Stijl(double slagKans, double richtfout, double mikPluim, double mikEnkel,
                        int wissels, int laatste, double[] dekt, double truc) {
        /**
         * Anything above dekt[0] + dekt[1] falls to HOOG, and anything above mikEnkel + mikPluim
         * falls to MIDDEN.
         */
        public static final Stijl MAKKELIJK = new Stijl(0.60, 2.0, 0.34, 0.12, 0, 0,
                new double[] {0.12, 0.64, 0.24}, 0.0);
        public static final Stijl MIDDEN = new Stijl(0.86, 1.15, 0.50, 0.03, 1, 12,
                new double[] {0.06, 0.46, 0.48}, 0.26);
        public static final Stijl MOEILIJK = new Stijl(0.95, 0.85, 0.60, 0.00, 2, 7,
                new double[] {0.02, 0.44, 0.54}, 0.45);
    }

    /**
     * Een tegenstander voor één rit, met vooraf gedobbelde slagen, schilden en mikpunt.
     */
    public static final class Npc {
        /** Aantal gelukte slagen. */
        public final int slagen;
        /** Schildhoogte per tick. */
        private final int[] schild = new int[DUUR + 1];
        /** Hoogte waarop hij mikt. */
        public final int mikt;
        /** Richtfout in blokken, zijdelings en in hoogte. */
        public final double foutX, foutY;

        public Npc(Stijl s, Random r) {
            // The opening shield is drawn from the same dekt odds as later changes.
            this(s, r, kies(s.dekt, r));
        }

        /** Als boven, maar met een vast schild aan het begin van de rit. */
        public Npc(Stijl s, Random r, int eerste) {
            int n = 0;
            for (int i = 0; i < SLAGEN.length; i++) {
                n += r.nextDouble() < s.slagKans ? 1 : 0;
            }
            this.slagen = n;

            int huidig = eerste;
            Arrays.fill(schild, huidig);
            for (int w = 0; w < s.wissels; w++) {
                /* De laatste wissel valt kort voor SLOT, de andere eerder in de rit. */
                int t = w == s.wissels - 1 ? SLOT - s.laatste + r.nextInt(5) : 14 + r.nextInt(18);
                huidig = kies(s.dekt, r);
                for (int i = Math.max(0, t); i < schild.length; i++) {
                    schild[i] = huidig;
                }
            }
            /* Schijnwissel: even een ander schild tonen. */
            if (r.nextDouble() < s.truc) {
                // Adding 1 or 2 modulo 3 always differs from huidig. This runs after the changes,
                // so it hides any real change at ticks 29–42.
                int nep = (huidig + 1 + r.nextInt(2)) % 3;
                for (int i = 29; i < 43; i++) {
                    schild[i] = nep;
                }
            }

            double k = r.nextDouble();
            // Example for MIDDEN: k < 0.03 aims low, k < 0.53 aims at the pluim, and the rest aims
            // mid.
            this.mikt = k < s.mikEnkel ? LAAG : k < s.mikEnkel + s.mikPluim ? HOOG : MIDDEN;
            // Spread is the standard deviation in blocks: 1.15° × π/180 × 16.37 ≈ 0.33.
            double spreiding = Math.toRadians(s.richtfout) * AFSTAND;
            this.foutX = r.nextGaussian() * spreiding;
            this.foutY = r.nextGaussian() * spreiding;
        }

        private static int kies(double[] p, Random r) {
            double k = r.nextDouble();
            return k < p[0] ? LAAG : k < p[0] + p[1] ? MIDDEN : HOOG;
        }

        public int schild(int t) {
            // t is clamped to 0..DUUR, so any tick is accepted.
            return schild[Math.max(0, Math.min(schild.length - 1, t))];
        }

        /** Wat zijn lans raakt tegen het gegeven schild. */
        public int raakt(int anderSchild) {
            double hoogte = (mikt == HOOG ? H_PLUIM : mikt == MIDDEN ? H_BUIK : H_ENKEL) + foutY;
            return trefpunt(foutX, hoogte, anderSchild);
        }
    }

    /**
     * Simuleert een stand van {@link #RITTEN} ritten tegen een stijl, met de
     * gegeven richtfout en timingspreiding van de speler; geeft {ik, hij}.
     */
    public static int[] speel(Stijl s, Random r, double richtfout, double timing) {
        int ik = 0, hij = 0;
        // The player's shield carries over between rides and is never LAAG.
        int eigen = MIDDEN;

        for (int rit = 0; rit < RITTEN; rit++) {
            Npc tegenstander = new Npc(s, r);

            int slagen = 0;
            for (int i = 0; i < SLAGEN.length; i++) {
                slagen += slag(i, SLAGEN[i] + r.nextGaussian() * timing) > 0 ? 1 : 0;
            }

            /* De speler kiest zijn mikpunt naar het schild dat hij halverwege ziet. */
            int gezien = tegenstander.schild(40);
            // Seeing HOOG means aiming at the belly, MIDDEN means the pluim, and LAAG means the
            // pluim 35% of the time.
            boolean pluim = gezien == HOOG ? false : gezien == MIDDEN || r.nextDouble() < 0.35;
            // Each successful slag adds 0.12° of aim error, matching the growing wobble.
            double mik = Math.toRadians(richtfout + 0.12 * slagen) * AFSTAND;
            int raak = trefpunt(r.nextGaussian() * mik,
                    (pluim ? H_PLUIM : H_BUIK) + r.nextGaussian() * mik,
                    tegenstander.schild(KLAP));
            if (r.nextDouble() < 0.6) {
                eigen = r.nextDouble() < 0.5 ? MIDDEN : HOOG;
            }
            int zijn = tegenstander.raakt(eigen);

            ik += punten(raak, slagen, zijn == SCHILD);
            hij += punten(zijn, tegenstander.slagen, raak == SCHILD);
        }
        return new int[] {ik, hij};
    }

    /** Aandeel gewonnen standen over {@code n} gesimuleerde standen. */
    public static double winkans(Stijl s, int n, long claim) {
        // Seeding with claim makes the same claim and n always give the same result. n = 0 gives
        // NaN.
        Random r = new Random(claim);
        int gewonnen = 0;
        for (int i = 0; i < n; i++) {
            // Fixed player model: 1.5° aim error and 3 ticks of timing spread.
            int[] uitslag = speel(s, r, 1.5, 3.0);
            gewonnen += uitslag[0] > uitslag[1] ? 1 : 0;
        }
        return gewonnen / (double) n;
    }
}

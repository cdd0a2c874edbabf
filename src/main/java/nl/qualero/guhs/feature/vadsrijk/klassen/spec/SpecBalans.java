/*
 * Keeps the spec tuning numbers and estimates, per tier, how much value a spec adds on top of its
 * class, measured in the class's own units from Balans.eenheden. extra adds up the tier
 * contributions, and factor turns that total into a multiplier, (units plus extra) divided by
 * units. Other code reads the constants directly; neither method uses them.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import nl.qualero.guhs.feature.vadsrijk.klassen.Balans;

/**
 * De getallen van de specs, en per tier hun geschatte extra waarde bovenop de
 * klasse, in dezelfde eenheden als {@link Balans#eenheden}.
 */
public final class SpecBalans {

    public static final double DUBBELKLAP = 0.6;
    public static final double TEGENSTOOT = 0.5;
    public static final double TEGEN_KANS = 0.5; public static final int TEGEN_TICKS = 80;
    public static final double KRISTALWAL = 0.4;
    public static final double BEVROREN_UPTIME = 0.5;
    public static final double BOLWERK_KK = 0.15, BOLWERK_PLOF = 0.3;

    public static final double REUS_BASIS = 0.3, REUS_ZWAAI = 0.5, REUS_ZWAAI_STRAAL = 3.0;
    public static final double REUS_KK = 0.6; public static final int REUS_KK_TRAGER = 20;
    public static final double KOPROL = 0.6; public static final int KOPROL_SNELLER = 40;
    public static final double NESTVORM = 0.3;
    public static final double REUS_BASIS3 = 0.10;

    public static final double VALK_KRIT = 8.0, VALK_KRITSCHADE = 15.0, VALK_MODEL = 0.09;
    public static final double VER = 0.3, VER_KANS = 0.6, VER_AFSTAND = 10.0;

    public static final double OPGELADEN = 0.8, KRUINVALK = 0.4, KRUINVALK_WAAR = 0.25;
    public static final double SCHERP_BASIS3 = 0.08;

    public static final double STRIK_SNEL = 8.0, STRIK_DOT = 0.15, STRIK_STRAAL = 2.5;
    public static final int STRIK_DUUR = 120, STRIK_DOT_TICKS = 80, IJSSTER_ELKE = 5;
    public static final double STRIKREGEN = 0.4, STRIKREGEN_STRAAL = 4.0;
    public static final double STRIK_SNEL3 = 8.0;
    public static final double PLAS = 0.5249999999999999;
    public static final double OVERLOOP_CDR = 10.0, OVERLOOP_ELEMENT = 8.0;

    public static final double ECHO = 1.2, ECHO_KANS = 0.3, VUURVELD = 1.7999999999999998;
    public static final double STERREN_ELEMENT3 = 8.0;
    public static final double LIED_ZELF = 0.15, LIED_GROEP = 0.08, LIED_STRAAL = 10.0;
    public static final double PULS = 0.75, PULS_STRAAL = 6.0;
    public static final int PULS_TICKS = 40;
    public static final double ZANGKRING = 0.4;
    public static final int ZANGKRING_SEC = 6;
    public static final int VADSBRON_CD_SEC = 14;
    public static final double SLOTAKKOORD = 0.30, SLOT_VAHOEG = 0.20;
    public static final int SLOT_TICKS = 400;
    public static final double SLOTLIED = 0.05;

    static final double ULT_PER = 45.0;

    private SpecBalans() {}

    /** De extra waarde van spec {@code s} op tier {@code stap}, bovenop de klasse. */
    public static double extra(Spec s, int stap) {
        // Only the spec's class picks the unit count, so both specs of one class are measured
        // against the same e.
        String k = s.klasse;
        // kk and vb are local weights: kk is used in the SCHILDRIDDER and REUZENKUSSEN terms, vb
        // only in the STERRENWEVER terms.
        double e = Balans.eenheden(k), kk = 0.5, vb = 0.6666666666666666;
        double x = 0.0;
        // Tiers stack: stap 2 adds its term on top of the base, and stap 3 adds both. Any stap
        // below 2, including 0 or a negative one, yields only the base term, and any stap above 3
        // counts as 3. Example for SCHILDRIDDER: stap 1 gives 0.3 + 0.125 = 0.425, and stap 2 adds
        // 0.16 for 0.585.
        switch (s) {
            case SCHILDRIDDER -> {
                x += 0.6 * kk + 0.5 * kk * 0.5;
                if (stap >= 2) x += 0.4 * kk * 1.6 * 0.5;
                if (stap >= 3) x += 0.15 * kk * 1.6 + 0.019999999999999997;
            }
            case REUZENKUSSEN -> {
                x += 0.9000000000000001 - kk;
                if (stap >= 2) x += 0.18416666666666667;
                if (stap >= 3) x += 0.12;
            }
            case SCHERPSCHUTTER -> {
                // Here, as in STERRENWEVER and ZEGENZANGER, part of the extra is multiplied by e,
                // so it grows with the class's units; the other three specs add fixed amounts.
                x += 0.09 * e + 0.18;
                if (stap >= 2) x += 0.2742857142857143;
                if (stap >= 3) x += 0.2633333333333333;
            }
            case STRIKKENZETTER -> {
                x += 0.4175;
                if (stap >= 2) x += 0.21600000000000003;
                if (stap >= 3) x += 0.13084444444444446;
            }
            case STERRENWEVER -> {
                x += 0.5249999999999999 * vb + vb * 0.11111111111111116 + 0.08 * e;
                if (stap >= 2) x += 0.08;
                if (stap >= 3) x += 0.039999999999999994 + 0.08 * e;
            }
            case ZEGENZANGER -> {
                x += 0.15 * e + 0.375;
                if (stap >= 2) x += 0.17142857142857146;
                if (stap >= 3) x += 0.08888888888888889 * e + 0.09333333333333334;
            }
            default -> { }
        }
        return x;
    }

    /** De schaalfactor van een spec op tier {@code stap}; 1 zonder tier. */
    public static double factor(Spec s, int stap) {
        double e = Balans.eenheden(s.klasse);
        // A tier of 0 or below returns 1.0 without calling extra, which would still add the base
        // term. Otherwise a class with 4 units and an extra of 0.425 gives (4 + 0.425) / 4 =
        // 1.10625.
        return stap <= 0 ? 1.0 : (e + extra(s, stap)) / e;
    }
}

package nl.qualero.guhs.feature.vadsrijk.economie;

import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.vadsrijk.kern.Balans;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Verbeteren — de ster-regels, puur en gedeeld door de Smid en de tests.
 *
 * GEEN ONOMKEERBAAR VERLIES. Een mislukte poging kost hoogstens één ster. Een
 * stuk dat verpluist houdt zijn sterren en zijn bonussen tot je het
 * {@link Smid#repareer repareert}.
 */
public final class SterRegels {

    /**
     * KANS and PLUIS each hold one entry per current star count 0..9, so MAX must equal their
     * length. A piece at MAX takes no attempt, which keeps the index in range.
     */
    public static final int MAX = 10;

    /** Kans op een geslaagde ster, per huidige sterren. */
    public static final double[] KANS =
            {0.95, 0.90, 0.85, 0.75, 0.65, 0.55, 0.45, 0.40, 0.35, 0.30};

    /** Vanaf deze stap kan een mislukking óók een ster kosten. */
    public static final int KWIJT_VANAF = 3;
    /**
     * The chance that a failed attempt, once it has not verpluisd, also costs a star. It applies
     * only from KWIJT_VANAF.
     */
    public static final double STER_KWIJT = 0.40;

    /** Vanaf deze stap kan het stuk verpluisen bij een mislukking. */
    public static final int PLUIS_VANAF = 6;

    /** Kans dat een mislukking een stuk doet verpluisen, per sterren-stap. */
    public static final double[] PLUIS =
            {0, 0, 0, 0, 0, 0, 0.06, 0.08, 0.10, 0.12};

    private SterRegels() {}

    public enum Uitkomst {
        GELUKT,          // sterren +1
        MISLUKT,         // niks
        STER_KWIJT,      // sterren −1 (vanaf +3); sterren >= 0
        VERPLUISD,       // stuk even weg (vanaf +6); sterren blijven
        KAN_NIET         // al op max / stuk verpluisd
    }

    /**
     * This is the same condition uitkomst answers with KAN_NIET, apart from the check for negative
     * stars.
     */
    public static boolean kan(Uitrusting u) {
        return u.sterren() < MAX && !u.verpluisd();
    }

    /**
     * De uitkomst van één poging, op drie rollen {@code [0,1)}. Puur en los van
     * de RNG, zodat een test alle uitkomsten kan afdekken.
     */
    public static Uitkomst uitkomst(int sterren, boolean verpluisd,
                                     double dSucces, double dKwijt, double dPluis) {
        // The bounds check keeps sterren a valid index into KANS and PLUIS. A negative count would
        // otherwise throw.
        if (sterren >= MAX || sterren < 0 || verpluisd) return Uitkomst.KAN_NIET;
        if (dSucces < KANS[sterren]) return Uitkomst.GELUKT;
        // Verpluisd is checked before star loss, so one failure never does both. At +6 or higher,
        // a verpluisd result keeps its stars.
        if (sterren >= PLUIS_VANAF && dPluis < PLUIS[sterren]) return Uitkomst.VERPLUISD;
        if (sterren >= KWIJT_VANAF && dKwijt < STER_KWIJT) return Uitkomst.STER_KWIJT;
        return Uitkomst.MISLUKT;
    }

    /** De RNG-steel erbovenop. */
    public static Uitkomst rol(Uitrusting u, RandomSource rng) {
        // The order of the rolls is success, then loss, then pluis. All three are always drawn, so
        // a seeded RNG advances by three per attempt. Reordering them changes the outcomes for a
        // given seed.
        return uitkomst(u.sterren(), u.verpluisd(),
                rng.nextDouble(), rng.nextDouble(), rng.nextDouble());
    }

    /** Resultaat toepassen. Het stuk blijft altijd het stuk. */
    public static Uitrusting pasToe(Uitrusting u, Uitkomst k) {
        return switch (k) {
            // The clamps keep stars within 0..MAX even if an outcome is applied to a piece that
            // could not have rolled it.
            case GELUKT -> u.metSterren(Math.min(MAX, u.sterren() + 1));
            case STER_KWIJT -> u.metSterren(Math.max(0, u.sterren() - 1));
            case VERPLUISD -> u.metVerpluisd(true);
            case MISLUKT, KAN_NIET -> u;
        };
    }

    /** Maakt een verpluisd stuk weer heel; sterren en bonussen blijven. */
    public static Uitrusting repareer(Uitrusting u) {
        return u.metVerpluisd(false);
    }

    /**
     * De kans op elk van de twee slechte afslagen bij een poging:
     * {@code [kans ster kwijt, kans stuk verpluisd]}.
     */
    public static double[] risico(int sterren) {
        if (sterren >= MAX) return new double[]{0, 0};
        // Example at 6 stars: faal 0.45, pluis 0.45 × 0.06 = 0.027, kwijt (0.45 − 0.027) × 0.40 =
        // 0.1692.
        double faal = 1 - KANS[sterren];
        double pluis = sterren >= PLUIS_VANAF ? faal * PLUIS[sterren] : 0;
        // Only failures that did not verpluis can lose a star, matching the check order in
        // uitkomst.
        double kwijt = sterren >= KWIJT_VANAF ? (faal - pluis) * STER_KWIJT : 0;
        return new double[]{kwijt, pluis};
    }

    // ---- economie ----

    /** Prijs in munten voor poging N+1. */
    public static long prijs(int level, int sterren) {
        // The maths is in long so large levels cannot overflow int. Example: level 10 at 5 stars
        // gives (20 + 60) × 6 × 2 = 960.
        return (20L + 6L * level) * (sterren + 1) * (sterren >= 5 ? 2 : 1);
    }

    /** Hoeveel steentjes bij deze ster. Begin laag, eind duur. */
    public static int steentjes(int sterren) {
        // 0–3 stars cost 1, 4–6 stars cost 2, 7–9 stars cost 3.
        return sterren >= 7 ? 3 : sterren >= 4 ? 2 : 1;
    }

    /** Prijs om een verpluisd stuk te repareren. */
    public static long reparatiePrijs(int level, int sterren) {
        // 60 + 12·level is always even, so the halving never truncates. Example: level 10 at 4
        // stars gives 180 × 6 / 2 = 540.
        return (60L + 12L * level) * (2 + sterren) / 2L;
    }

    /** Hoeveel pluisdraad een reparatie kost. */
    public static int reparatieDraad(int sterren) {
        // 0–2 stars cost 1, 3–5 cost 2, 6–8 cost 3, and 9 costs 4.
        return 1 + sterren / 3;
    }

    /** Prijs om de bonussen te laten herrollen; dubbel met een vastgezette bonus. */
    public static long herrolPrijs(int level, boolean slot) {
        return (30L + 10L * level) * (slot ? 2 : 1);
    }

    /** Hoeveel knabbels een herrol kost; dubbel met een vastgezette bonus. */
    public static int herrolKnabbels(boolean slot) {
        return slot ? 2 : 1;
    }

    // ---- de stats die de sterren geven ----

    /**
     * Bonus-stats die de sterren aan het stuk geven; leeg zonder sterren. Bij een
     * wapen groeit de hoofdstat van de klasse, anders verdediging en vads. Op +10
     * komt er kritiek bij.
     */
    public static Stats bonus(Uitrusting u) {
        Stats s = new Stats();
        int n = u.sterren();
        if (n <= 0) return s;

        BasisType t = u.basisType();
        // Example at level 8 with 7 stars: perSter 2.0, hoofd 7 × 2 + 2 = 16.0. A weapon gets
        // 16.0. Otherwise the piece gets verdediging 12.8 and vads round(8 × 7) = 56.
        double perSter = 1.0 + u.level() / 8.0; // hoger level, meer per ster
        double hoofd = 0;
        // Stars 6 through n each add one on top of perSter.
        for (int i = 1; i <= n; i++) hoofd += perSter + (i > 5 ? 1 : 0); // vanaf ster 6 een extra
        // Afronden op één decimaal.
        hoofd = Math.round(hoofd * 10) / 10.0;

        // A piece without a base type gets the non-weapon stats.
        if (t != null && t.slot() == Slot.WAPEN) {
            s.plus(hoofdStat(t.klasse()), hoofd);
        } else {
            s.plus(Stat.VERDEDIGING, Math.round(hoofd * 0.8 * 10) / 10.0);
            s.plus(Stat.VADS, Math.round((4.0 + u.level() / 2.0) * n));
        }
        // Only a full +10 piece gets the crit bonus.
        if (n >= 10) s.plus(Stat.KRITIEK, 3.0);
        return s;
    }

    public static double schade(Uitrusting u) {
        return schade(u.sterren());
    }

    /**
     * Schadefactor van de sterren: groeit per ster, met een extra sprong op +5 en
     * op +10, geschaald door {@link Balans#sterSchade()}.
     */
    public static double schade(int sterren) {
        // At +10 the shape is 0.40 + 0.05 + 0.10 = 0.55, so dividing by 0.55 makes +10 exactly 1 +
        // sterSchade(). Zero stars gives 1.0, and +5 gives about 1 + 0.455 × sterSchade().
        double vorm = 0.04 * sterren + (sterren >= 5 ? 0.05 : 0) + (sterren >= 10 ? 0.10 : 0);
        return 1.0 + (vorm / 0.55) * Balans.sterSchade();
    }

    /** De hoofdstat van de klasse. */
    public static Stat hoofdStat(String klasse) {
        // A switch on a null String throws, so null is mapped here to the same default as an
        // unknown class.
        if (klasse == null) return Stat.KRACHT;
        return switch (klasse) {
            case "pluisjager" -> Stat.BEHENDIGHEID;
            case "vadsmagier" -> Stat.WIJSHEID;
            default -> Stat.KRACHT;
        };
    }
}

package nl.qualero.guhs.feature.vadsrijk.klassen;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;

/** Balansconstanten en de formules voor schade per klasse en wapentype. */
public final class Balans {
    private Balans() {}

    // ── de knoppen ──
    public static final double KUSSENKLAP = 1.5;
    public static final double STORMSPRONG = 1.3;
    public static final double VAHOEGE_PLOF = 3.0;
    public static final double PLOF_HEAL = 0.27;
    public static final double PLOF_HEAL_EXTRA = 0.25;
    public static final int PLOF_VERDOOFD = 80;
    public static final int PLOF_VAHOEG = 160;
    public static final double PLUIZENREGEN = 0.72;
    public static final double KNUFFELPIJL = 2.4;
    public static final double STERRENSCHOT = 11.0;
    public static final double SALVO = 0.7;
    public static final double PLAKBOM = 0.8;
    public static final double VUURBAL = 3.0;
    public static final double GLITTERBLINK = 1.2;
    public static final double METEOOR = 14.0;
    public static final double DRIEVUUR = 1.0;
    public static final double DRIEVUUR_ZELFDE = 0.35;
    public static final int VUURBAL_CD = 90;

    /** Vaste vermenigvuldiger per klasse in {@link #dps}. */
    public static double eenheden(String klasse) {
        // Unknown classes fall back to the default factor rather than failing.
        return switch (klasse) {
            case "pluisjager" -> 1.778482142857143;
            case "vadsmagier" -> 1.6666666666666665;
            default -> 1.6625;
        };
    }

    /** Schade van één wapentype op {@code level} voor de ridder van {@code klasse}:
     *  basisstats van de ridder plus de stats van het wapen, met hoofdstat, kritiek,
     *  element en de klassefactor uit {@link #eenheden}. */
    public static double dps(String klasse, String wapenType, int level) {
        var ridder = Klassen.ofRidder(klasse);
        var willekeur = BasisTypes.van(wapenType);
        var s = ridder.basis(level).kopie().plus(willekeur.statsOp(level));   // ridder-mix + wapen-bonus
        var soort = Aanvalstempo.schadeSoort(willekeur);
        // The weapon's damage type picks the main stat: ranged uses agility, magic uses wisdom,
        // everything else uses strength.
        double hoofd = switch (soort) {
            case AFSTAND -> s.get(Stat.BEHENDIGHEID);
            case MAGIE -> s.get(Stat.WIJSHEID);
            default -> s.get(Stat.KRACHT);
        };
        // Expected crit bonus. Crit chance is capped at 100%, and a crit adds 50% plus crit
        // damage. Example: 40 crit, 50 crit damage gives 0.4 × 1.0 = 0.4, so ×1.4.
        double krit = Math.min(100, s.get(Stat.KRITIEK)) / 100.0
                * (0.5 + s.get(Stat.KRITIEKSCHADE) / 100.0);
        // Element damage only counts for a weapon that has an element. 20 element damage gives
        // ×1.2.
        double element = willekeur.element() == Element.GEEN ? 1.0
                : 1.0 + s.get(Stat.ELEMENTSCHADE) / 100.0;
        // All factors multiply, so doubling any single one doubles the result.
        return willekeur.schadeOp(level)
                * Aanvalstempo.klasseFactor(soort)
                * Schade.hoofdFactor(hoofd)
                * (1 + krit) * element
                * eenheden(klasse);
    }
}

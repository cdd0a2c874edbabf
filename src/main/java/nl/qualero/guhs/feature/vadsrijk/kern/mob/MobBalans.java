/*
 * Level scaling factors for mob life and bosses, built on Balans and Schade values.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import nl.qualero.guhs.feature.vadsrijk.kern.Balans;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;

public final class MobBalans {

    private MobBalans() {}

    public static final double HELLING_OUD = 0.30;

    public static final double HELLING = 0.45;

    public static double helling(int level) {
        // Levels below 1 count as 1, so level 1 always gives factor 1.0.
        int l = Math.max(1, level) - 1;
        // At level 11 this gives (1+4.5)/(1+3.0) = 1.375.
        return (1.0 + HELLING * l) / (1.0 + HELLING_OUD * l);
    }

    public static double leven(int level) {
        return Balans.mobLeven() * helling(level);
    }

    public static double hoog(int level) {
        // Grows only above level 30, so level 40 gives 1 + 10 × mobLevenHoog.
        return 1.0 + Balans.mobLevenHoog() * Math.max(0, level - 30);
    }

    public static double compensatie(int level) {
        return Schade.damageVerandering(level);
    }

    public static double baas(int level) {
        return compensatie(level) * Balans.bazenLeven();
    }
}

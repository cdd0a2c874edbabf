/*
 * Splits the 24000-tick day into five parts. huidig takes the day time modulo 24000 with floorMod,
 * so later days map the same way. For example, 30500 gives 6500, which is DUTJE.
 */
package nl.qualero.guhs.feature.knus;

import net.minecraft.world.level.Level;

/** Het deel van de dag, naar de klok van de wereld. Tick 0 is zonsopgang. */
public enum Dagdeel {
    /** Van zonsopgang tot tik 3000. */
    OCHTEND,
    /** Tot het middagdutje. */
    DAG,
    /** Het middagdutje, tik 6000 tot 7000. */
    DUTJE,
    /** Van tik 11000 tot 14000. */
    AVOND,
    /** Tot de volgende dageraad op tik 23000. */
    NACHT;

    /** Het dagdeel van de wereld nu. */
    public static Dagdeel huidig(Level level) {
        long t = Math.floorMod(level.getDayTime(), 24000L);
        if (t < 3000L || t >= 23000L) return OCHTEND;
        // The checks run in order, so DUTJE is cut out of DAG, which covers 3000 to 6000 and 7000
        // to 11000.
        if (t >= 6000L && t < 7000L) return DUTJE;
        if (t < 11000L) return DAG;
        if (t < 14000L) return AVOND;
        return NACHT;
    }
}

package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Omzetting van XP van de oude naar de nieuwe levelcurve. Totalen houden
 * binnen hun level dezelfde fractie.
 *
 * <p>Opgespaarde pot-XP boven de cap wordt vanaf de cap omgerekend
 * ({@code nieuw(cap+pot) - nieuw(cap)}), zodat de pot op de levels net
 * voorbij de cap terechtkomt.</p>
 */
public final class XpCurve {
    /** Versie van de migratie. */
    public static final int VERSIE = 1;
    /** Extra-sleutel waaronder de oude waarden bewaard worden. */
    public static final String OUD = "xp_oud";
    /** Level-cap per hoogste zone; 0 buiten de tabel. */
    private static final int[] CAP = {22, 22, 32, 52, 58, 62};

    private XpCurve() {}

    /** XP for one level step on the old curve, scaled by {@code schaal}. */
    public static int oudeStap(int level, double schaal) {
        // Example at schaal 1: level 1 gives 40 + 25 = 65, and level 2 gives 40 + 25 * 3.03 ≈ 116.
        // Above level 66 each level adds 5%, so level 70 is scaled by 1.2.
        double x = (40.0 + 25.0 * Math.pow(level, 1.6)) * schaal;
        if (level > 66) x *= 1 + 0.05 * (level - 66);
        // The result is never below 1, so nieuw never divides by zero.
        return (int) Math.max(1, Math.round(x));
    }

    /** Old total xp needed to reach {@code level} at {@code schaal}. */
    public static long oudTotaal(int level, double schaal) {
        long t = 0;
        // Sums the steps for levels 1 to level-1. A level of 1 or lower gives 0.
        for (int l = 1; l < level; l++) t += oudeStap(l, schaal);
        return t;
    }

    /** Old xp -> new xp, same fraction within the level. */
    public static long nieuw(long oud, boolean generiek) {
        double schaal = generiek ? Levels.SCHAAL_GENERIEK : Levels.SCHAAL_KLASSE;
        int max = generiek ? 100 : 100;
        // Negative xp is treated as 0.
        long rest = Math.max(0, oud);
        long t = 0;
        for (int l = 1; l < max; l++) {
            int was = oudeStap(l, schaal);
            int wordt = generiek ? Levels.xpVoorGeneriek(l) : Levels.xpVoor(l);
            // The remainder keeps its fraction and rounds down. Example: rest 58 of was 116 with
            // wordt 200 gives 100. The product fits in a long because both factors are below int
            // range.
            if (rest < was) return t + rest * wordt / was;
            rest -= was;
            t += wordt;
        }
        // XP beyond the last walked level is not carried over.
        return t;
    }

    /**
     * Banked mapping: {@code pot} xp saved beyond the cap is converted starting
     * from the cap's old total, or from {@code totaalOud} when there is no cap.
     */
    static long nieuweBank(long pot, int cap, long totaalOud, boolean generiek) {
        if (pot <= 0) return pot;
        double schaal = generiek ? Levels.SCHAAL_GENERIEK : Levels.SCHAAL_KLASSE;
        // With a cap, counting starts from the old total at the cap. Without one, it starts from
        // the player's own total, clamped to 0.
        long vanaf = cap > 0 ? oudTotaal(cap, schaal) : Math.max(0, totaalOud);
        return Math.max(0, nieuw(vanaf + pot, generiek) - nieuw(vanaf, generiek));
    }

    /**
     * One-time migration of a player's xp totals and banked pots to the new
     * curve. The old values are kept in {@code xp_oud}.
     *
     * @return true if something changed (then save)
     */
    static boolean migreer(SpelerData d, int versie) {
        // Runs at most once: it is skipped when the version is current or the old values are
        // already stored.
        if (versie >= VERSIE || d.extra.containsKey(OUD)) return false;
        if (d.generiekXp <= 0 && d.xp.isEmpty()) return false;
        CompoundTag oud = new CompoundTag();
        oud.putInt("versie", 1);
        oud.putLong("gxp", d.generiekXp);
        d.xp.forEach((sleutel, waarde) -> oud.putLong("k_" + sleutel, waarde));
        CompoundTag poort = d.extra.get("zonepoort");
        if (poort != null) {
            // A missing "hoogste" counts as zone 1. Zones 1 to 5 map to a cap (for example 3 gives
            // 52), and higher zones get 0.
            int zone = Math.max(1, poort.getIntOr("hoogste", 0));
            int cap = zone < CAP.length ? CAP[zone] : 0;
            Map<String, Long> nieuw = new HashMap<>();
            for (String k : poort.keySet()) {
                boolean g = k.equals("g");
                // Only "g" and "k_" keys are pots; other entries are left untouched.
                if (!g && !k.startsWith("k_")) continue;
                long pot = poort.getLongOr(k, 0L);
                oud.putLong("bank_" + k, pot);
                // Pots are converted against the totals before migration, so this must run before
                // the totals are rewritten below.
                nieuw.put(k, nieuweBank(pot, cap,
                        g ? d.generiekXp : d.xp.getOrDefault(k.substring(2), 0L), g));
            }
            // Results are written after the loop, so poort is not changed while its keys are
            // iterated.
            nieuw.forEach(poort::putLong);
        }
        d.generiekXp = nieuw(d.generiekXp, true);
        d.xp.replaceAll((sleutel, waarde) -> nieuw(waarde, false));
        d.extra.put(OUD, oud);
        return true;
    }
}

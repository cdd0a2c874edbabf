package nl.qualero.guhs.feature.vadsrijk.ambacht;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/**
 * Ambacht-XP: de levelcurve tot CAP, de recepttiers per level en de XP per verzamelplek.
 * CAP en OPEN_TIER groeien mee met het aantal geopende zones.
 */
public final class AmbachtXp {

    private AmbachtXp() {}

    /** Cap tot en met zone 6, en vanaf zone 7. */
    public static final int CAP_ZONE6 = 60;
    public static final int CAP_ZONE7 = 80;
    public static final int MAX_TIER = 7;
    /** Hoogste recepttier die de geopende zones toelaten. */
    public static volatile int OPEN_TIER = 6;
    /** Bereikbare Ambacht-CAP op basis van de geopende zones. */
    public static volatile int CAP = CAP_ZONE6;

    /** Schaal op de XP per level (zie xpVoor). */
    public static volatile double SCHAAL = 0.33;

    /** Boostfactor onder het minimumlevel van tier 6. */
    public static double boost(int level) {
        // TIER_MIN[6] is 48, so levels 1–47 get 1.2.
        return level < TIER_MIN[6] ? 1.2 : 1.0;
    }

    /** Zet OPEN_TIER en CAP naar het aantal geopende zones; true als er iets veranderde. */
    public static boolean zones(int openZones) {
        // Fewer than 7 open zones give tier 6 and cap 60; 7 or more give tier 7 and cap 80. A
        // lower count lowers them again.
        boolean z7 = openZones >= 7;
        int tier = z7 ? 7 : 6;
        int cap = z7 ? CAP_ZONE7 : CAP_ZONE6;
        if (OPEN_TIER == tier && CAP == cap) return false;
        OPEN_TIER = tier;
        CAP = cap;
        return true;
    }

    /** Verzamel-XP per tier (index = tier). */
    public static final int[] VERZAMEL = {0, 30, 52, 62, 75, 90, 105, 140};
    /** Minimumlevel per tier (index = tier). */
    public static final int[] TIER_MIN = {0, 1, 12, 22, 32, 40, 48, 56};

    public static final long UITGERUST_MAX = 7200L;
    /** Levels boven de top van een tier waarboven verzamelen maar de helft oplevert. */
    public static final int TE_HOOG = 5;

    public static final long UITGERUST_PER_ACTIE = 7;
    public static final int OFFLINE_FACTOR = 6;
    public static final double BOOST_Z15 = 1.2;
    /** Deel van de generieke beloning-XP dat als Ambacht-XP telt. */
    public static final double GENERIEK_DEEL = 0.0011111111111111111;

    // === Level & XP ===

    /** Plek-levels waartussen de plek-XP lineair loopt. */
    public static final int[] PLEK_LEVEL = {1, 12, 22, 32, 40, 48, 56, 64, 72, 80};
    /** XP per keer verzamelen op het plek-level met dezelfde index. */
    public static final int[] PLEK_XP = {30, 52, 62, 75, 90, 105, 140, 158, 178, 200};
    /** Verzamelen op een plek telt de helft als je meer dan deze marge boven het plek-level zit. */
    public static final int PLEK_TE_HOOG = 14;
    /** Vanaf dit plek-level komt er 1 extra bij per PLEK_EXTRA_PER levels. */
    public static final int PLEK_EXTRA_VANAF = 56;
    public static final int PLEK_EXTRA_PER = 12;

    /** XP die nodig is om van dit level naar het volgende te gaan, geschaald met SCHAAL. */
    public static int xpVoor(int level) {
        // Level 1 costs (40 + 25·1)·0.33 = 21.45, which rounds to 21. Level 10 costs (40 +
        // 25·39.81)·0.33 ≈ 341.6, which rounds to 342. Levels below 1 cost the same as level 1,
        // and the result is never below 1.
        return (int) Math.max(1, Math.round((40 + 25 * Math.pow(Math.max(1, level), 1.6)) * SCHAAL));
    }

    /** Totale XP die nodig is om dit level te bereiken. */
    public static long totaalVoor(int level) {
        long t = 0;
        // totaalVoor(3) = 21 + 38 = 59; level 1 or lower gives 0.
        for (int l = 1; l < level; l++) t += xpVoor(l);
        return t;
    }

    /** Het level (1–CAP) bij deze totale XP. */
    public static int levelVan(long xp) {
        int l = 1;
        // Leveling stops at CAP, so XP beyond the cap stays unused. Raising CAP at zone 7 turns
        // that surplus into levels at once. Example: 59 XP gives level 3 (21 + 38), and 58 XP
        // gives level 2.
        while (l < CAP && xp >= xpVoor(l)) {
            xp -= xpVoor(l);
            l++;
        }
        return l;
    }

    /** De XP binnen het huidige level. */
    public static long inLevel(long xp) {
        int l = levelVan(xp);
        // At CAP this is all XP past the cap level, and it can exceed xpVoor(CAP).
        return xp - totaalVoor(l);
    }

    // === Recepten & plekken ===

    /** De hoogste recepttier bij dit level, beperkt tot OPEN_TIER. */
    public static int tierVoor(int level) {
        // A level below TIER_MIN[1] still gets tier 1. Level 60 gives tier 6 until OPEN_TIER is 7,
        // then tier 7.
        for (int t = Math.min(MAX_TIER, OPEN_TIER); t >= 1; t--) {
            if (level >= TIER_MIN[t]) return t;
        }
        return 1;
    }

    /** Het minimumlevel van een tier. */
    public static int tierLevel(int tier) {
        // Tiers outside 1–7 are clamped, so 0 gives 1 and 9 gives 56.
        return TIER_MIN[Math.max(1, Math.min(TIER_MIN.length - 1, tier))];
    }

    /** Het hoogste level van een tier: het minimum van de volgende tier min 1, of CAP voor de hoogste open tier. */
    public static int tierTop(int tier) {
        int t = Math.max(1, Math.min(TIER_MIN.length - 1, tier));
        // Tier 3 gives 31. Tier 6 gives CAP, 60, while OPEN_TIER is 6, and 55 once OPEN_TIER is 7.
        return (t < Math.min(MAX_TIER, OPEN_TIER) && t + 1 < TIER_MIN.length) ? TIER_MIN[t + 1] - 1 : CAP;
    }

    /** Zit dit level meer dan TE_HOOG boven de top van de tier? */
    public static boolean teHoog(int tier, int level) {
        // Example: tier 3 starts halving at level 37, since 31 + 5 + 1 = 37.
        return level > tierTop(tier) + TE_HOOG;
    }

    /** Verzamel-XP op deze tier; de helft als je te hoog zit. */
    public static int verzamel(int tier, int level) {
        int t = Math.max(1, Math.min(VERZAMEL.length - 1, tier));
        int xp = VERZAMEL[t];
        // Halving is integer division: tier 3 gives 62, or 31 when the level is too high.
        return teHoog(t, level) ? xp / 2 : xp;
    }

    /** De XP van een verzamelplek, lineair geïnterpoleerd tussen PLEK_LEVEL en PLEK_XP. */
    public static int plekXp(int plekLevel) {
        int n = PLEK_LEVEL.length;
        if (plekLevel <= PLEK_LEVEL[0]) return PLEK_XP[0];
        for (int i = 1; i < n; i++) {
            if (plekLevel <= PLEK_LEVEL[i]) {
                // plekLevel 17 lies between 12 and 22, so f = 0.5 and the XP is 52 + 0.5·10 = 57.
                double f = (double) (plekLevel - PLEK_LEVEL[i - 1]) / (PLEK_LEVEL[i] - PLEK_LEVEL[i - 1]);
                return (int) Math.round(PLEK_XP[i - 1] + f * (PLEK_XP[i] - PLEK_XP[i - 1]));
            }
        }
        return PLEK_XP[n - 1];         // boven het hoogste plek-level
    }

    /** Plek-XP; de helft als je meer dan PLEK_TE_HOOG levels boven het plek-level zit. */
    public static int verzamelPlek(int plekLevel, int level) {
        int xp = plekXp(plekLevel);
        // plekLevel 17 with level 32 gives 57 / 2 = 28.
        return level > plekLevel + PLEK_TE_HOOG ? xp / 2 : xp;
    }

    /** Extra op deze plek: vanaf PLEK_EXTRA_VANAF 1 per PLEK_EXTRA_PER levels. */
    public static int plekExtra(int plekLevel) {
        // Plek-levels 56–67 give 0, 68 gives 1 and 80 gives 2; anything below 56 gives 0.
        return Math.max(0, plekLevel - PLEK_EXTRA_VANAF) / PLEK_EXTRA_PER;
    }

    // === Ombouw van oude levels ===

    /** Zet een level van de oude tabel om naar de huidige, stuksgewijs lineair. */
    public static int oudNaarNieuw(int oud) {
        int[] van = {1, 20, 35, 50, 55, 60};
        int[] naar = {1, 12, 22, 32, 40, 48};
        if (oud <= van[0]) return naar[0];
        for (int i = 1; i < van.length; i++) {
            if (oud <= van[i]) {
                double f = (double) (oud - van[i - 1]) / (van[i] - van[i - 1]);
                // Old level 27 gives f = 7/15, and 12 + 4.67 rounds to 17.
                return (int) Math.round(naar[i - 1] + f * (naar[i] - naar[i - 1]));
            }
        }
        // boven de oude top: één op één erbij, tot CAP
        return Math.min(CAP, naar[naar.length - 1] + (oud - van[van.length - 1]));
    }

    /** Generieke Ambacht-XP: een deel van de generieke beloning-XP bij het spelerslevel (minstens 1). */
    public static long generiek(ServerPlayer p) {
        // GENERIEK_DEEL is 1/900, so 900 generic XP yields 1 Ambacht-XP. The result is at least 1,
        // and the level is clamped to 1–99.
        int lv = Math.max(1, Math.min(99, Spelers.level(p)));
        return Math.max(1, Math.round(Levels.beloningXpGeneriek(lv) * GENERIEK_DEEL));
    }
}

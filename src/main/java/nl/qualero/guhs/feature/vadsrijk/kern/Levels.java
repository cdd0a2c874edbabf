package nl.qualero.guhs.feature.vadsrijk.kern;

/**
 * XP-vereiste per level – de vadsrijk-curve:
 *
 * 1. Polynoom 40 + 25·L^1,6, begrensd op L 40.
 * 2. Boven L 40 verdubbelt de kost eens in de 16 levels.
 */
public final class Levels {

    public static final int MAX = 100;

    /** Hoogste level met generieke-XP. */
    public static final int MAX_GENERIEK = 100;

    /** Vanaf dit level verdubbelt de kost eens in de [VERDUBBEL] levels. */
    public static final int KNIK = 40;
    public static final double VERDUBBEL = 16.0;

    /** Schaalfactoren voor klasse- en generieke XP. */
    public static volatile double SCHAAL_KLASSE = 1.0;
    public static volatile double SCHAAL_GENERIEK = 1.0;

    private Levels() {
    }

    private static int stap(int level, double schaal) {
        // The polynomial is frozen at KNIK, then doubled every 16 levels. Level 1 costs 65, level
        // 40 about 9190, and level 56 about twice that.
        double x = (40 + 25 * Math.pow(Math.min(level, KNIK), 1.6)) * schaal;
        if (level > KNIK) {
            x *= Math.pow(2.0, (level - KNIK) / VERDUBBEL);
        }
        // At least 1 xp per level, even at scale 0, so each step of the level loops always
        // consumes xp.
        return (int) Math.max(1, Math.round(x));
    }

    /** Beloning zónder de verdubbeling. */
    private static int basis(int level, double schaal) {
        // Not capped at KNIK and never doubled, so above level 40 the reward falls behind xpVoor.
        return (int) Math.max(1, Math.round((40 + 25 * Math.pow(level, 1.6)) * schaal));
    }

    public static int beloningXp(int level) {
        return basis(level, SCHAAL_KLASSE);
    }

    public static int beloningXpGeneriek(int level) {
        return basis(level, SCHAAL_GENERIEK);
    }

    public static int xpVoor(int level) {
        return stap(level, SCHAAL_KLASSE);
    }

    public static int xpVoorGeneriek(int level) {
        return stap(level, SCHAAL_GENERIEK);
    }

    /**
     * XP needed to reach the level from zero: the cost of levels 1 to level-1 summed. Level 1 or
     * below gives 0.
     */
    public static long totaalVoor(int level) {
        long tot = 0;
        for (int l = 1; l < level; l++) {
            tot += xpVoor(l);
        }
        return tot;
    }

    public static long totaalVoorGeneriek(int level) {
        long tot = 0;
        for (int l = 1; l < level; l++) {
            tot += xpVoorGeneriek(l);
        }
        return tot;
    }

    public static int levelVan(long xp) {
        int l = 1;
        // Walks up from level 1, subtracting each cost, and stops at MAX. Surplus xp at MAX is
        // ignored, and negative xp gives level 1.
        while (l < MAX && xp >= xpVoor(l)) {
            xp -= xpVoor(l);
            l++;
        }
        return l;
    }

    public static int generiekVan(long xp) {
        int l = 1;
        while (l < MAX_GENERIEK && xp >= xpVoorGeneriek(l)) {
            xp -= xpVoorGeneriek(l);
            l++;
        }
        return l;
    }

    /** XP voorbij het bereikte level; 0 op het plafond. */
    public static long restXp(long xp) {
        int l = 1;
        while (l < MAX && xp >= xpVoor(l)) {
            xp -= xpVoor(l);
            l++;
        }
        return l >= MAX ? 0 : xp;
    }

    public static long restXpGeneriek(long xp) {
        int l = 1;
        while (l < MAX_GENERIEK && xp >= xpVoorGeneriek(l)) {
            xp -= xpVoorGeneriek(l);
            l++;
        }
        return l >= MAX_GENERIEK ? 0 : xp;
    }

    /** Eén skillpunt per level boven level 1. */
    public static int skillpunten(int level) {
        return Math.max(0, level - 1);
    }
}

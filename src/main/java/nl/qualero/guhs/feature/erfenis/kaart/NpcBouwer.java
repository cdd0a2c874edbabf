package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Maakt en laat bouwplannen van NPC-dorpen groeien.
 *
 * <p>De hoeve staat in het midden van de plot; de andere gebouwen worden willekeurig op vrije
 * plekken gezet.</p>
 */
public final class NpcBouwer {

    private static final int RAND = 1;

    private NpcBouwer() {}

    /** Wat de bouwer in een stap heeft gedaan. */
    public record Groei(Groei.Soort soort, @Nullable KaartGebouwType type, int level) {
        public enum Soort { NIKS, NIEUW, VERBETER, HOEVE }
    }

    /** De breedte en diepte van de plot. */
    public static int plot() { return 104; }

    /** De plek van de hoeve, zodat die in het midden van de plot staat. */
    public static int midden() { return plot() / 2 - KaartGebouwType.HOEVE.breedte / 2; }

    /** Maak een bouwplan. De hoeve zit in het midden, de andere gebouwen eromheen. */
    public static List<KaartGebouw> maak(int hoeve, Random rng) {
        int h = KaartGebouwType.clamp(hoeve);
        List<KaartGebouw> plan = new ArrayList<>();
        plan.add(new KaartGebouw(KaartGebouwType.HOEVE, h, midden(), midden(), rng.nextInt(4)));

        // Vul een deel van het toegestane aantal per type, per dorp iets anders.
        for (KaartGebouwType t : KaartGebouwType.values()) {
            int max = t.maxAantal(h);
            if (t == KaartGebouwType.HOEVE || max == 0) continue;
            // Fills half to all of the allowed count, and at least 1. Example: max 4 gives 2 to 4.
            int n = Math.max(1, (int) Math.round(max * (0.5 + rng.nextDouble() * 0.5)));

            for (int i = 0; i < n; i++) {
                // The level is h-2 to h, capped at maxLevel(h) and at least 1.
                int level = Math.max(1, Math.min(t.maxLevel(h), h - rng.nextInt(3)));
                if (!zetNieuw(plan, t, level, rng)) {
                    // After the first failed placement, no more of this type are tried.
                    break; // geen plek meer; door naar het volgende type
                }
            }
        }
        return plan;
    }

    /** Zet een nieuw gebouw ergens vrij. */
    private static boolean zetNieuw(List<KaartGebouw> plan, KaartGebouwType t, int level, Random rng) {
        // Non-square types only get rotation 0 or 2, so their footprint never swaps.
        int rot = t.vierkant() ? rng.nextInt(4) : rng.nextInt(2) * 2;
        // An odd rotation swaps width and depth.
        int w = rot % 2 == 0 ? t.breedte : t.diepte;
        int d = rot % 2 == 0 ? t.diepte : t.breedte;
        int p = plot();
        // The building plus a one-block margin on each side must fit.
        if (w + 2 > p || d + 2 > p) return false;
        // Gives up after 300 random tries.
        for (int poging = 0; poging < 300; poging++) {
            // x runs from 1 to p-1-w, so one free block always remains at both edges. Example:
            // p=104, w=10 gives x 1..93 and x+w at most 103.
            int x = 1 + rng.nextInt(p - 2 - w + 1);
            int z = 1 + rng.nextInt(p - 2 - d + 1);
            // een vrije rand van één blok rondom, en het gebouw zelf binnen de plot
            if (vrij(plan, x - 1, z - 1, w + 2, d + 2, true) && vrij(plan, x, z, w, d, false)) {
                plan.add(new KaartGebouw(t, level, x, z, rot));
                return true;
            }
        }
        return false;
    }

    /** Groei met één stap: bouw iets nieuws, of werk een bestaand gebouw op. */
    public static Groei groei(List<KaartGebouw> plan, Random rng) {
        int h = hoeveLevel(plan);

        // Types met plek voor meer, en bestaande gebouwen die nog omhoog mogen.
        List<KaartGebouwType> nieuw = new ArrayList<>();
        for (KaartGebouwType t : KaartGebouwType.values()) {
            if (t == KaartGebouwType.HOEVE) continue;
            if (aantal(plan, t) < t.maxAantal(h)) nieuw.add(t);
        }
        List<Integer> verbeter = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            KaartGebouw g = plan.get(i);
            if (g.type() == KaartGebouwType.HOEVE) continue;
            if (g.level() < g.type().maxLevel(h)) verbeter.add(i);
        }

        // Twee op vijf kans op iets nieuws als er ook iets te verbeteren valt.
        if (!nieuw.isEmpty() && (verbeter.isEmpty() || rng.nextInt(5) < 2)) {
            KaartGebouwType t = nieuw.get(rng.nextInt(nieuw.size()));
            // New buildings start at level 1. With no room, this falls through to an upgrade.
            if (zetNieuw(plan, t, 1, rng)) {
                return new Groei(Groei.Soort.NIEUW, t, 1);
            }
            // geen plek: dan verbeteren
        }
        if (verbeter.isEmpty()) return new Groei(Groei.Soort.NIKS, null, 0);

        int i = verbeter.get(rng.nextInt(verbeter.size()));
        KaartGebouw g = plan.get(i);
        plan.set(i, g.metLevel(g.level() + 1));
        // g is still the old value, hence the +1.
        return new Groei(Groei.Soort.VERBETER, g.type(), g.level() + 1);
    }

    /**
     * Zet de hoeve op een nieuw niveau.
     *
     * <p>Omhoog: de hoeve krijgt het nieuwe niveau en het dorp groeit drie stappen mee.
     * Omlaag of zonder hoeve: het plan wordt opnieuw gemaakt.</p>
     */
    public static Groei zetHoeve(List<KaartGebouw> plan, int doel, Random rng) {
        int h = hoeveLevel(plan);
        int naar = KaartGebouwType.clamp(doel);
        // Same level with a hoeve present changes nothing.
        if (naar == h && index(plan, KaartGebouwType.HOEVE) >= 0) return new Groei(Groei.Soort.NIKS, null, 0);

        // Raising keeps the plan. The results of the three growth steps are not returned.
        if (naar >= h && index(plan, KaartGebouwType.HOEVE) >= 0) {
            int i = index(plan, KaartGebouwType.HOEVE);
            plan.set(i, plan.get(i).metLevel(naar));
            for (int s = 0; s < 3; s++) groei(plan, rng);
            return new Groei(Groei.Soort.HOEVE, KaartGebouwType.HOEVE, naar);
        }
        // Lowering, or no hoeve at all, rebuilds the plan inside the same list object.
        plan.clear();
        plan.addAll(maak(naar, rng));
        return new Groei(Groei.Soort.HOEVE, KaartGebouwType.HOEVE, naar);
    }

    /** Het niveau van de hoeve; 1 als er geen hoeve is. */
    public static int hoeveLevel(List<KaartGebouw> plan) {
        // Only the first hoeve counts, and its level is at least 1.
        for (KaartGebouw g : plan) if (g.type() == KaartGebouwType.HOEVE) return Math.max(1, g.level());
        return 1;
    }

    public static int knusheid(List<KaartGebouw> plan) {
        int k = 0;
        for (KaartGebouw g : plan) k += g.type().knus(g.level());
        return k;
    }

    public static int aantal(List<KaartGebouw> plan, KaartGebouwType t) {
        int n = 0; for (KaartGebouw g : plan) if (g.type() == t) n++;
        return n;
    }

    private static int index(List<KaartGebouw> plan, KaartGebouwType t) {
        for (int i = 0; i < plan.size(); i++) if (plan.get(i).type() == t) return i;
        return -1;
    }

    /**
     * Is x,z,w,d vrij?
     *
     * @param buitenMag het vlak mag buiten de plot vallen
     */
    public static boolean vrij(List<KaartGebouw> plan, int x, int z, int w, int d, boolean buitenMag) {
        if (!buitenMag && (x < 1 || z < 1 || x + w > plot() - 1 || z + d > plot() - 1)) return false;
        for (KaartGebouw g : plan) if (g.overlapt(x, z, w, d)) return false;
        return true;
    }

    /** Controleer een plan en geef de gevonden fouten terug. */
    public static List<String> fouten(List<KaartGebouw> plan) {
        List<String> f = new ArrayList<>();

        // A valid plan has exactly one hoeve.
        if (aantal(plan, KaartGebouwType.HOEVE) != 1) f.add("hoeves: " + aantal(plan, KaartGebouwType.HOEVE));

        int h = hoeveLevel(plan);
        if (h > 10) f.add("hoeve level " + h);

        for (int i = 0; i < plan.size(); i++) {
            KaartGebouw g = plan.get(i);

            // past het op de plot?
            if (g.x() < 0 || g.z() < 0
                    || g.x() + g.breedte() > plot() || g.z() + g.diepte() > plot()) {
                f.add("buiten: " + g);
            }

            // past het niveau bij de hoeve?
            if (g.level() < 1 || g.level() > g.type().maxLevel(h)) {
                f.add("level: " + g + " (hoeve " + h + ")");
            }

            // niet-vierkante gebouwen draaien alleen per halve slag
            if (!g.type().vierkant() && g.rot() % 2 != 0) f.add("scheef gedraaid: " + g);

            // overlap met een eerder gebouw?
            for (int j = 0; j < i; j++) {
                if (plan.get(j).overlapt(g.x(), g.z(), g.breedte(), g.diepte())) {
                    f.add("overlap: " + plan.get(j) + " / " + g);
                }
            }
        }

        // te veel gebouwen van een type?
        for (KaartGebouwType t : KaartGebouwType.values()) {
            if (aantal(plan, t) > t.maxAantal(h)) {
                f.add("te veel " + t.id + ": " + aantal(plan, t) + " > " + t.maxAantal(h));
            }
        }
        return f;
    }
}

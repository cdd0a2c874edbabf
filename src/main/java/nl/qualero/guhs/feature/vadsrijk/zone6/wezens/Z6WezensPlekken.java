/*
 * Builds fixed tables of zone-6 positions while the class loads. Each position is first looked up
 * by POI id through a reflective call to a static plek(String) method, falls back to hard-coded
 * coordinates if that gives nothing, and is recorded in POI in registration order. Field
 * initializers and static blocks run top to bottom, so POI and REGIOS must exist before the first
 * block calls w. The reflective lookup happens once and is cached in wereldPlek and gezocht.
 * Helper methods test a point against the zone rectangle, the safe circles and the dungeon box,
 * and tpPlekken builds teleport targets from the filled tables.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Plekken van zone 6: regio's, gebieden, leiders, veilige zones en de sterrenwacht-kerker, per POI-id. */
public final class Z6WezensPlekken {

    /** Zoekt wereld.Z6WereldPlekken.plek(id) reflectief op; null als die klasse of plek ontbreekt. */
    @Nullable
    public static synchronized BlockPos wereld(String id) {
        // The first call resolves the method under the class lock. gezocht is set before the try,
        // so a failed lookup is never retried and later calls go straight to the null check.
        if (!gezocht) {
            gezocht = true;
            try {
                Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken");
                wereldPlek = c.getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                wereldPlek = null;
            }
        }
        if (wereldPlek == null) return null;
        try {
            // plek is static, so the receiver is null. A BlockPos result is used as it is, an int
            // array of at least three values is read as x, y, z, and anything else, including
            // null, gives null.
            Object o = wereldPlek.invoke(null, id);
            if (o instanceof BlockPos b) return b;
            if (o instanceof int[] a && a.length >= 3) return new BlockPos(a[0], a[1], a[2]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Written only inside the synchronized wereld method; echt reads wereldPlek after forcing the
     * lookup.
     */
    private static Method wereldPlek;
    private static boolean gezocht;

    /** Is de reflectie aan de wereld-kaart gelukt? */
    public static boolean echt() {
        // The id only triggers the one-time lookup; the returned position is discarded.
        wereld("z6w_test");
        return wereldPlek != null;
    }

    private Z6WezensPlekken() {}

    /** POI-id → plek. Valt terug op de vaste coördinaten als de wereld-kaart geen plek geeft. */
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    /** Plek uit de wereld-kaart, anders de opgegeven coördinaten; wordt in POI vastgelegd. */
    static BlockPos w(String id, int x, int y, int z) {
        BlockPos b = wereld(id);
        // Example: if the lookup for "z6w_zout_nacht" gives null, the result is (3820, 70, -615).
        BlockPos r = b != null ? b : new BlockPos(x, y, z);
        POI.put(id, r);
        return r;
    }

    // Grenzen van de zone.
    public static final int MIN_X = 3280;
    public static final int MAX_X = 4180;
    public static final int MIN_Z = -1060;
    public static final int MAX_Z = -460;

    /**
     * The bounds are inclusive: (4180, -460) is inside, and x = 4180.5 is outside.
     */
    public static boolean inZone(double x, double z) {
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }

    /** Een gebied met zijn levelbereik. */
    public record Gebied(String id, int minLevel, int maxLevel) { }

    /**
     * Level ranges share their end points, so level 62 falls in both duinen and palmenkloven.
     */
    public static final java.util.List<Gebied> GEBIEDEN = java.util.List.of(
            new Gebied("duinen", 60, 62),
            new Gebied("palmenkloven", 62, 64),
            new Gebied("zoutvlakte", 64, 66),
            new Gebied("ruinedal", 66, 68),
            new Gebied("moederoase", 68, 70));

    @Nullable
    public static Gebied gebied(String id) {
        // Linear search that returns the first match. A null id matches nothing and returns null.
        for (Gebied g : GEBIEDEN) if (g.id().equals(id)) return g;
        return null;
    }

    /** Een mob-regio: id, gebied, centrum en straal. */
    public record Regio(String id, String gebied, BlockPos centrum, int straal) { }

    /** Alle regio's, gebied voor gebied. */
    public static final java.util.List<Regio> REGIOS = new java.util.ArrayList<>();

    private static void r(String gebied, int n, int x, int y, int z, int straal) {
        // Example: r("duinen", 1, ...) registers the id "z6w_mobs_duinen_1".
        String id = "z6w_mobs_" + gebied + "_" + n;
        REGIOS.add(new Regio(id, gebied, w(id, x, y, z), straal));
    }

    /** Nachtplek in de zoutvlakte. */
    public static BlockPos ZOUT_NACHT;
    public static final int ZOUT_NACHT_STRAAL = 14;

    /** De vijf leiders. */
    public static final Map<String, BlockPos> LEIDERS = new LinkedHashMap<>();

    static {
        r("duinen", 1, 3480, 78, -560, 10);
        r("duinen", 2, 3560, 80, -600, 10);
        r("duinen", 3, 3420, 76, -520, 9);
        r("duinen", 4, 3610, 78, -520, 10);
        r("palmenkloven", 1, 3470, 72, -905, 9);
        r("palmenkloven", 2, 3540, 74, -930, 9);
        r("palmenkloven", 3, 3605, 78, -885, 9);
        r("zoutvlakte", 1, 3760, 70, -560, 11);
        r("zoutvlakte", 2, 3845, 70, -580, 11);
        r("zoutvlakte", 3, 3800, 70, -510, 10);
        // Resolved between the zoutvlakte and ruinedal regions, so its POI entry sits there in the
        // order.
        ZOUT_NACHT = w("z6w_zout_nacht", 3820, 70, -615);
        r("ruinedal", 1, 3940, 86, -925, 10);
        r("ruinedal", 2, 3990, 84, -900, 10);
        r("ruinedal", 3, 4035, 86, -945, 9);
        r("moederoase", 1, 4055, 66, -800, 9);
        r("moederoase", 2, 4125, 66, -770, 8);
        r("moederoase", 3, 4075, 66, -715, 9);

        LEIDERS.put("oorschelp", w("z6w_leider_oorschelp", 3590, 80, -560));
        LEIDERS.put("pitje", w("z6w_leider_pitje", 3575, 76, -905));
        LEIDERS.put("korstje", w("z6w_leider_korstje", 3790, 70, -585));
        LEIDERS.put("oudstewachter", w("z6w_leider_oudstewachter", 3965, 86, -945));
        LEIDERS.put("brie", w("z6w_leider_brie", 4095, 66, -735));
    }

    /** Een veilige plek: een cirkel met straal rond het centrum. */
    public record Veilig(String naam, BlockPos centrum, int straal) { }

    public static final java.util.List<Veilig> VEILIG = new java.util.ArrayList<>();

    static {
        VEILIG.add(new Veilig("rozenkloof", w("z6w_veilig_rozenkloof", 3357, 100, -740), 128));
        VEILIG.add(new Veilig("saffraanpoort", w("z6w_veilig_saffraanpoort", 3762, 70, -846), 78));
        VEILIG.add(new Veilig("karavaankamp", w("z6w_veilig_karavaankamp", 3720, 70, -620), 20));
        VEILIG.add(new Veilig("toren", w("z6w_veilig_toren", 4140, 70, -688), 22));
    }

    /** Ligt (x, z) in de zone en binnen een van de veilige plekken? */
    public static boolean veilig(double x, double z) {
        // Checking the zone first excludes parts of a circle outside the rectangle. With fixed
        // coordinates, rozenkloof at x 3357 with radius 128 reaches x 3229, which is below MIN_X.
        if (!inZone(x, z)) return false;
        for (Veilig v : VEILIG) {
            double dx = x - v.centrum().getX();
            double dz = z - v.centrum().getZ();
            // Compares squared distances to avoid a square root, and the edge counts as inside.
            // With fixed coordinates, karavaankamp at (3720, -620) with radius 20 and a point at
            // (3732, -604) gives 144 + 256 = 400, so the result is true.
            if (dx * dx + dz * dz <= (double) v.straal() * v.straal()) return true;
        }
        return false;
    }

    // Grot-POI's: Wormelien (duinen) en Zoutkolos (zoutvlakte).
    public static BlockPos WORMELIEN;
    public static BlockPos WORMELIEN_DEUR;
    public static BlockPos WORMELIEN_BORD;
    public static final int WORMELIEN_STRAAL = 26;
    public static BlockPos ZOUTKOLOS;
    public static BlockPos ZOUTKOLOS_DEUR;
    public static BlockPos ZOUTKOLOS_BORD;
    public static final int ZOUTKOLOS_STRAAL = 22;

    static {
        WORMELIEN = w("z6w_wormelien", 3520, 78, -545);
        WORMELIEN_DEUR = w("z6w_wormelien_deur", 3520, 78, -575);
        WORMELIEN_BORD = w("z6w_wormelien_bord", 3518, 78, -577);
        ZOUTKOLOS = w("z6w_zoutkolos", 3880, 70, -560);
        ZOUTKOLOS_DEUR = w("z6w_zoutkolos_deur", 3880, 70, -586);
        ZOUTKOLOS_BORD = w("z6w_zoutkolos_bord", 3878, 70, -588);
    }

    // Sterrenwacht: ingang + kerker.
    public static BlockPos STERRENWACHT_INGANG;
    static { STERRENWACHT_INGANG = w("z6w_sterrenwacht_ingang", 3985, 84, -962); }

    /** Zit je in de kerker (vaste rechthoek rond de gangen, y 28-46)? */
    public static boolean inKerker(double x, double y, double z) {
        // Uses only the fixed constants, so the world lookup never moves this box. The box spans z
        // -986 to -956 and y 28 to 46, and its x range covers arrival at 3943 and exit at 4061.
        return x >= 3936 && x <= 4064
                && z >= KERKER_AANKOMST.getZ() - 15 && z <= KERKER_AANKOMST.getZ() + 15
                && y >= KERKER_Y - 2 && y <= KERKER_Y + 16;
    }
    // Hoogte van de kerkervloer.
    public static final int KERKER_Y = 30;
    /**
     * The dungeon positions below are fixed and are never looked up or added to POI.
     */
    public static final BlockPos KERKER_AANKOMST = new BlockPos(3943, KERKER_Y, -971);
    public static final BlockPos KERKER_UITGANG  = new BlockPos(4061, KERKER_Y, -971);
    // Zalen van west naar oost: ingangshal → ringenzaal → kaartenzaal → vuurschalenzaal → koepel.
    public static final BlockPos INGANGSHAL      = new BlockPos(3947, KERKER_Y, -971);
    public static final BlockPos RINGENZAAL      = new BlockPos(3972, KERKER_Y, -971);
    public static final int RINGEN_STRAAL = 9;
    public static final BlockPos KAARTENZAAL     = new BlockPos(3998, KERKER_Y, -971);
    public static final BlockPos VUURSCHALENZAAL = new BlockPos(4022, KERKER_Y, -971);
    public static final int VUUR_HALF = 9;
    public static final BlockPos KOEPEL = new BlockPos(4049, KERKER_Y, -971);
    public static final int KOEPEL_STRAAL = 11;
    public static BlockPos ZOUTGROT_ELITE;
    static { ZOUTGROT_ELITE = w("z6w_zoutgrot_elite", 3874, 40, -505); }

    /** Teleportbestemmingen: per gebied de eerste regio, plus de vaste POI's. */
    public static Map<String, BlockPos> tpPlekken() {
        // REGIOS is filled gebied by gebied, so putIfAbsent keeps the first region of each gebied.
        // With fixed coordinates, duinen becomes (3480, 80, -560).
        Map<String, BlockPos> m = new LinkedHashMap<>();
        for (Regio r : REGIOS) {
            m.putIfAbsent(r.gebied(), r.centrum().above(2));
        }
        m.put("zoutnacht", ZOUT_NACHT.above(2));
        m.put("wormelien", WORMELIEN_DEUR.above(1));
        m.put("zoutkolos", ZOUTKOLOS_DEUR.above(1));
        m.put("sterrenwacht", STERRENWACHT_INGANG.above(1));
        m.put("kerker", KERKER_AANKOMST.above(0));
        // The offsets place the arrival west of each hall centre but inside its size: ringenzaal
        // at x 3965 is within 9, vuurschalenzaal at 4015 is within 9, and koepel at 4040 is within
        // 11.
        m.put("ringenzaal", RINGENZAAL.offset(-7, 0, 0));
        m.put("vuurschalenzaal", VUURSCHALENZAAL.offset(-7, 0, 0));
        m.put("koepel", KOEPEL.offset(-9, 0, 0));
        // The arrival is 6 blocks east of the elite spot and 1 block up.
        m.put("zoutgrot", ZOUTGROT_ELITE.offset(6, 1, 0));
        return m;
    }
}

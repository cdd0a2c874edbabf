/*
 * Holds the fixed geography of zone 9 as static tables and answers point queries against them.
 * GEBIEDEN wraps Gebieden.Gebied shapes with a biome name and a safety flag. SPROOKJES lists the
 * thirteen fairy-tale clearings with a heart block and a radius, and ALLE maps anchor ids to block
 * positions. Each lookup scans one of these immutable collections in declaration order and returns
 * the first hit or null, so where shapes overlap the order of entries decides the answer. Nothing
 * in the class writes to the tables after class initialization, and BOEKENLEGGER has to stay
 * declared after ALLE because it reads ALLE while the class is being initialized.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;

/**
 * Every member is static and the constructor is private, so the class serves only as a holder for
 * tables and lookups. Several numbers are repeated by hand across tables and nothing derives one
 * from another. Each SPROOKJES circle repeats the centre and radius of the GEBIEDEN cylinder with
 * the same gebied tag, and LELIJK repeats the z9_lelijk box corner for corner. When one copy is
 * edited, the other has to be edited with it or the clearing and the area drift apart.
 */
public final class Z9WereldPlekken {
    /**
     * One fairy-tale clearing. sleutel is the key that sprookje(String) matches, nr runs 1 to 13
     * in table order, gebied is the id of the matching GEBIEDEN entry, x,y,z is the heart block
     * and straal the radius around it. A straal of 0 switches containment to the LELIJK rectangle,
     * and only the lelijk entry uses 0. Two entries carry a gebied tag that is not z9_ plus their
     * key: guheizer points at z9_kast and repel at z9_klos. Code that joins clearings to areas has
     * to go through the gebied field, not the key.
     */
    public record Sprookje(String sleutel, int nr, String gebied, int x, int y, int z, int straal, int oorsprongX, int oorsprongZ) {
        /**
         * @param px x
         * @param pz z
         * @param marge trappelruimte
         * @return wel erbij
         */
        public boolean bevat(double px, double pz, double marge) {
            // straal 0: de rechthoek van LELIJK in plaats van een cirkel
            if (straal == 0) {
                // In the rectangle test the lower edges are inclusive and the upper edges are x2+1
                // and z2+1, exclusive, so the last block column and row of the box count in full.
                // marge widens every side by the same amount. With marge 4 on LELIJK {5881, -1175,
                // 5931, -1105}, px is accepted from 5877 up to but not including 5936, and pz from
                // -1179 up to but not including -1100. A px of 5935.9 still counts and 5936.0 does
                // not.
                return px >= LELIJK[0] - marge && px < LELIJK[2] + 1 + marge
                        && pz >= LELIJK[1] - marge && pz < LELIJK[3] + 1 + marge;
            }
            // Distances are measured from the middle of the heart block, hence the 0.5 offset. A
            // player standing at x+0.5 gets dx 0 rather than 0.5, so the circle is symmetric
            // around the block instead of around its corner.
            double dx = px - (x + 0.5);
            // The same half-block shift applies on z. Every z in this zone is negative, so for a
            // heart at z -1364 the centre used here is -1363.5, not -1364.5.
            double dz = pz - (z + 0.5);
            // Squared values are compared so no square root is needed, and the boundary is
            // inclusive. For toren (heart 5782,-1364, straal 30) with marge 4, the centre is
            // (5782.5, -1363.5) and the limit is 34 squared, 1156. A px of 5816.5 on the same z
            // gives dx 34 and 1156 <= 1156, so it is inside. A px of 5817 gives 34.5 squared,
            // 1190.25, so it is outside. With marge 0 the bare radius of 30 applies.
            return dx * dx + dz * dz <= (straal + marge) * (straal + marge);
        }
    }

    /**
     * As a static final boolean with a literal value it is a compile-time constant, so Java copies
     * its value into every class that reads it. Changing it only takes effect in those classes
     * once they are recompiled as well.
     */
    public static final boolean GEBOUWD = true;
    /**
     * 79 equals the lowest lv1 in GEBIEDEN, held by z9_boekenlegger, the toren entries, z9_links
     * and z9_boek. Nothing checks the table against this value, so adding an area with a lower
     * level means lowering this by hand. Being a compile-time constant, its value is also copied
     * into the classes that read it.
     */
    public static final int MIN_LEVEL = 79;
    /**
     * 86 equals the highest lv2 in GEBIEDEN, held by z9_boekenlegger, z9_rechterrand and z9_boek.
     * As with MIN_LEVEL, the table and this value are only kept in step by hand.
     */
    public static final int MAX_LEVEL = 86;
    /**
     * This has the same value as the margin literal 4 inside veilig. veilig does not read this
     * field, so the two stay equal only as long as both are edited together.
     */
    public static final int MARGE = 4;

    /** @see Gebieden.Gebied */
    public record Gebied(Gebieden.Gebied kern, String biome, boolean veilig) {
        /**
         * The id is taken from the wrapped kern, so callers holding this zone-9 wrapper need not
         * unwrap it. biome and veilig are the only data this record adds on top of the kern.
         */
        public String id() { return kern.id(); }
        /**
         * stad also comes from the kern. rond passes its stad argument through and doos always
         * passes false, so in GEBIEDEN only z9_boekenlegger, the one round entry given true,
         * reports a town.
         */
        public boolean stad() { return kern.stad(); }
        /**
         * The name key is passed through unchanged from the kern; the wrapper has no naming of its
         * own.
         */
        public String naamKey() { return kern.naamKey(); }
    }

    /**
     * Builds a round GEBIEDEN entry. Every argument except biome and veilig goes to
     * Gebieden.Gebied.cilinder in the same order: centre x,z, radii rMin and rMax, a y band
     * minY..maxY, levels lv1..lv2 and stad. rMin is 0 for most entries. Only z9_haag (42 to 62)
     * and z9_inkt (22 to 64) give a positive rMin. Whole-area entries all use the band
     * -2048..4096, while rooms such as z9_klok get a narrow band, here 116..132.
     */
    private static Gebied rond(String id, int x, int z, int rMin, int rMax, int minY, int maxY,
                               String biome, int lv1, int lv2, boolean stad, boolean veilig) {
        // veilig is stored on the wrapper, not in the kern. In the table it is true for every
        // round entry except the two with a positive rMin, z9_haag and z9_inkt.
        return new Gebied(Gebieden.Gebied.cilinder(id, x, z, rMin, rMax, minY, maxY, lv1, lv2, stad),
                biome, veilig);
    }

    /**
     * Builds a rectangular entry from two corners x1,z1 and x2,z2. It takes no y band and no stad
     * argument. The table always gives the smaller x and z first, for example z9_boek running from
     * 5568,-1664 to 6335,-891.
     */
    private static Gebied doos(String id, int x1, int z1, int x2, int z2,
                               String biome, int lv1, int lv2, boolean veilig) {
        // stad is fixed to false for every box. The kern gets id, both corners and the two levels,
        // and the wrapper adds biome and veilig. Among the boxes only z9_lelijk is flagged veilig.
        return new Gebied(new Gebieden.Gebied(id, x1, z1, x2, z2, lv1, lv2, false), biome, veilig);
    }

    /** plattegrond: de dikke rand + alle 13 sprookjes + boekenlegger. */
    public static final List<Gebied> GEBIEDEN = List.of(
            rond("z9_boekenlegger",  5994, -984,   0,  26, -2048, 4096, "boek_legger",79,86, true,  true),
            rond("z9_toren_kamer",   5782,-1360,   0,  10,   133,  150, "boek",       79,  80, false, true),
            rond("z9_doorn_kamer",   5714,-1097,   0,   8,   115,  126, "boek_doorn", 82,  83, false, true),
            rond("z9_klok",          6167,-1374,   0,  10,   116,  132, "boek",       83,  84, false, true),
            rond("z9_ballenkelder",  6170,-1149,   0,  16,    69,   86, "boek",       82,  83, false, true),
            rond("z9_spiegelwater",  5906,-1117,   0,  11,    56,   72, "boek_vouw",  81,  82, false, true),
            rond("z9_winkel",        6092,-1251,   0,   7,   101,  110, "boek",       83,  84, false, true),
            rond("z9_hol",           6175,-1252,   0,  29,    60,   92, "boek",       84,  85, false, true),
            rond("z9_vuur",          6104,-1165,   0,   8,    96,  112, "boek",       84,  85, false, true),
            rond("z9_schaak",        6184,-1234,   0,  23,    93,  112, "boek",       84,  85, false, true),
            rond("z9_toren",         5782,-1364,   0,  30, -2048, 4096, "boek",       79,  80, false, true),
            rond("z9_doorn",         5702,-1086,   0,  36, -2048, 4096, "boek_doorn", 82,  83, false, true),
            rond("z9_bigguhs",       5787,-1258,   0,  47, -2048, 4096, "boek",       80,  82, false, true),
            rond("z9_guhbin",        5806,-1143,   0,  38, -2048, 4096, "boek",       80,  81, false, true),
            rond("z9_balzaal",       6171,-1384,   0,  36, -2048, 4096, "boek",       83,  84, false, true),
            rond("z9_oma",           5708,-1212,   0,  30, -2048, 4096, "boek",       81,  82, false, true),
            rond("z9_blubs",         5711,-1313,   0,  31, -2048, 4096, "boek",       81,  82, false, true),
            rond("z9_kikker",        6174,-1131,   0,  34, -2048, 4096, "boek",       82,  83, false, true),
            doos("z9_lelijk",        5881,-1175,5931,-1105, "boek_vouw",  81,  82, true),
            rond("z9_kast",          6072,-1262,   0,  33, -2048, 4096, "boek",       83,  84, false, true),
            rond("z9_alice",         6166,-1241,   0,  46, -2048, 4096, "boek",       84,  85, false, true),
            rond("z9_laars",         6084,-1365,   0,  34, -2048, 4096, "boek",       82,  83, false, true),
            rond("z9_klos",          6090,-1181,   0,  30, -2048, 4096, "boek",       84,  85, false, true),
            rond("z9_haag",          5702,-1086,  42,  62, -2048, 4096, "boek_doorn", 82,  83, false, false),
            rond("z9_inkt",          6080,-1108,  22,  64, -2048, 4096, "boek_inkt",  83,  85, false, false),
            doos("z9_vouw",          5905,-1465,5975,-1035, "boek_vouw",  81,  82, false),
            doos("z9_links",         5687,-1433,5904,-1067, "boek",       79,  81, false),
            doos("z9_rechts",        5976,-1433,6193,-1067, "boek",       82,  84, false),
            doos("z9_linkerrand",    5637,-1483,5904,-1017, "boek_kaft",  80,  82, false),
            doos("z9_rechterrand",   5976,-1483,6243,-1017, "boek_kaft",  83,  86, false),
            doos("z9_boek",          5568,-1664,6335, -891, "boek",       79,  86, false)
    );

    /** rechthoek van het lelijk-sprookje: x1, z1, x2, z2. */
    static final int[] LELIJK = {5881, -1175, 5931, -1105};

    /** de 13 alleenstaande sprookjesbossen: nr, gebied-tag, hart. */
    public static final List<Sprookje> SPROOKJES = List.of(
            new Sprookje("toren",    1,  "z9_toren",   5782,101,-1364, 30, 5782,-1360),
            new Sprookje("doorn",    2,  "z9_doorn",   5702,91, -1086, 36, 5702,-1086),
            new Sprookje("bigguhs",  3,  "z9_bigguhs", 5787,102,-1258, 47, 5782,-1259),
            new Sprookje("guhbin",   4,  "z9_guhbin",  5806,103,-1143, 38, 5806,-1145),
            new Sprookje("balzaal",  5,  "z9_balzaal", 6171,92, -1384, 36, 6167,-1387),
            new Sprookje("oma",      6,  "z9_oma",     5708,95, -1212, 30, 5708,-1209),
            new Sprookje("blubs",    7,  "z9_blubs",   5711,92, -1313, 31, 5711,-1316),
            new Sprookje("kikker",   8,  "z9_kikker",  6174,92, -1131, 34, 6174,-1134),
            new Sprookje("lelijk",   9,  "z9_lelijk",  5906,63, -1140,  0, 5906,-1140),
            new Sprookje("guheizer", 10, "z9_kast",    6072,102,-1262, 33, 6074,-1257),
            new Sprookje("alice",    11, "z9_alice",   6166,95, -1241, 46, 6164,-1237),
            new Sprookje("laars",    12, "z9_laars",   6084,99, -1365, 34, 6087,-1367),
            new Sprookje("repel",    13, "z9_klos",    6090,100,-1181, 30, 6095,-1185)
    );

    /** de anker-id's van zone 9 met hun positie. */
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
            Map.entry("z9_01_decor", new BlockPos(5782, 101, -1377)),
            Map.entry("z9_01_huurder", new BlockPos(5777, 109, -1365)),
            Map.entry("z9_01_klit_1", new BlockPos(5775, 107, -1358)),
            Map.entry("z9_01_klit_2", new BlockPos(5785, 117, -1354)),
            Map.entry("z9_01_klit_3", new BlockPos(5776, 109, -1365)),
            Map.entry("z9_01_optijd", new BlockPos(5779, 101, -1347)),
            Map.entry("z9_01_pad", new BlockPos(5784, 101, -1335)),
            Map.entry("z9_01_roetsj_af", new BlockPos(5793, 101, -1346)),
            Map.entry("z9_01_roetsj_op", new BlockPos(5787, 134, -1354)),
            Map.entry("z9_01_shampoo", new BlockPos(5781, 101, -1360)),
            Map.entry("z9_01_slotbord", new BlockPos(5789, 101, -1341)),
            Map.entry("z9_01_strook_1", new BlockPos(5792, 101, -1359)),
            Map.entry("z9_01_strook_2", new BlockPos(5780, 135, -1361)),
            Map.entry("z9_01_thee", new BlockPos(5782, 135, -1359)),
            Map.entry("z9_01_toren", new BlockPos(5784, 101, -1340)),
            Map.entry("z9_01_toren_kamer", new BlockPos(5782, 135, -1358)),
            Map.entry("z9_01_uitkijk", new BlockPos(5779, 135, -1352)),
            Map.entry("z9_01_vlecht_spel", new BlockPos(5789, 133, -1356)),
            Map.entry("z9_01_vlechtje", new BlockPos(5781, 135, -1353)),
            Map.entry("z9_02_decor", new BlockPos(5702, 91, -1118)),
            Map.entry("z9_02_doornguhsje", new BlockPos(5713, 118, -1100)),
            Map.entry("z9_02_fontein", new BlockPos(5698, 91, -1084)),
            Map.entry("z9_02_geeuw", new BlockPos(5705, 91, -1059)),
            Map.entry("z9_02_geeuw_buiten", new BlockPos(5699, 91, -1052)),
            Map.entry("z9_02_hal", new BlockPos(5703, 91, -1092)),
            Map.entry("z9_02_heg_1", new BlockPos(5702, 91, -1052)),
            Map.entry("z9_02_heg_1_binnen", new BlockPos(5702, 91, -1057)),
            Map.entry("z9_02_heg_2", new BlockPos(5702, 91, -1063)),
            Map.entry("z9_02_heg_2_binnen", new BlockPos(5702, 91, -1067)),
            Map.entry("z9_02_heg_3", new BlockPos(5702, 91, -1070)),
            Map.entry("z9_02_heg_3_binnen", new BlockPos(5702, 91, -1074)),
            Map.entry("z9_02_hof_1", new BlockPos(5698, 91, -1080)),
            Map.entry("z9_02_hof_2", new BlockPos(5707, 91, -1080)),
            Map.entry("z9_02_hof_3", new BlockPos(5714, 91, -1082)),
            Map.entry("z9_02_kamer", new BlockPos(5715, 117, -1094)),
            Map.entry("z9_02_keuken", new BlockPos(5695, 91, -1092)),
            Map.entry("z9_02_kok", new BlockPos(5690, 91, -1099)),
            Map.entry("z9_02_melk", new BlockPos(5667, 90, -1074)),
            Map.entry("z9_02_pad", new BlockPos(5699, 91, -1051)),
            Map.entry("z9_02_pannenkoek_1", new BlockPos(5691, 91, -1099)),
            Map.entry("z9_02_pannenkoek_2", new BlockPos(5696, 91, -1099)),
            Map.entry("z9_02_pannenkoek_3", new BlockPos(5690, 91, -1091)),
            Map.entry("z9_02_slaapzaal", new BlockPos(5699, 98, -1094)),
            Map.entry("z9_02_slotbord", new BlockPos(5700, 91, -1082)),
            Map.entry("z9_02_strook_1", new BlockPos(5666, 91, -1078)),
            Map.entry("z9_02_strook_2", new BlockPos(5708, 116, -1097)),
            Map.entry("z9_02_uitgang", new BlockPos(5704, 91, -1079)),
            Map.entry("z9_02_voeteneind", new BlockPos(5712, 117, -1096)),
            Map.entry("z9_02_wekker", new BlockPos(5716, 117, -1097)),
            Map.entry("z9_03_bord", new BlockPos(5757, 102, -1237)),
            Map.entry("z9_03_bouw_1", new BlockPos(5815, 102, -1243)),
            Map.entry("z9_03_bouw_2", new BlockPos(5816, 102, -1239)),
            Map.entry("z9_03_bouw_3", new BlockPos(5813, 102, -1253)),
            Map.entry("z9_03_decor", new BlockPos(5787, 102, -1301)),
            Map.entry("z9_03_hooi_top", new BlockPos(5749, 108, -1242)),
            Map.entry("z9_03_hooiberg", new BlockPos(5756, 102, -1241)),
            Map.entry("z9_03_kaas", new BlockPos(5810, 102, -1257)),
            Map.entry("z9_03_kaashuis", new BlockPos(5808, 102, -1263)),
            Map.entry("z9_03_kaaszolder", new BlockPos(5810, 108, -1268)),
            Map.entry("z9_03_kruis", new BlockPos(5779, 102, -1241)),
            Map.entry("z9_03_pad", new BlockPos(5791, 102, -1213)),
            Map.entry("z9_03_peperkoek", new BlockPos(5785, 102, -1261)),
            Map.entry("z9_03_peperkoekhuis", new BlockPos(5784, 102, -1267)),
            Map.entry("z9_03_slotbord", new BlockPos(5787, 102, -1230)),
            Map.entry("z9_03_soep", new BlockPos(5811, 102, -1248)),
            Map.entry("z9_03_strook_1", new BlockPos(5802, 102, -1258)),
            Map.entry("z9_03_strook_2", new BlockPos(5749, 102, -1242)),
            Map.entry("z9_03_veldbaas", new BlockPos(5792, 102, -1240)),
            Map.entry("z9_03_vierde", new BlockPos(5809, 102, -1247)),
            Map.entry("z9_03_wafel", new BlockPos(5763, 102, -1253)),
            Map.entry("z9_03_wafelhuis", new BlockPos(5762, 102, -1262)),
            Map.entry("z9_03_wolf", new BlockPos(5820, 102, -1248)),
            Map.entry("z9_03_wolf_duik", new BlockPos(5797, 102, -1260)),
            Map.entry("z9_04_appelschot", new BlockPos(5791, 103, -1113)),
            Map.entry("z9_04_bende_1", new BlockPos(5806, 103, -1130)),
            Map.entry("z9_04_bende_2", new BlockPos(5811, 103, -1128)),
            Map.entry("z9_04_berg", new BlockPos(5823, 115, -1122)),
            Map.entry("z9_04_decor", new BlockPos(5806, 103, -1177)),
            Map.entry("z9_04_geefmand", new BlockPos(5811, 103, -1113)),
            Map.entry("z9_04_guhbin", new BlockPos(5811, 103, -1122)),
            Map.entry("z9_04_kabel_oost", new BlockPos(5825, 116, -1136)),
            Map.entry("z9_04_kabel_west", new BlockPos(5789, 116, -1135)),
            Map.entry("z9_04_kleinejan", new BlockPos(5801, 103, -1127)),
            Map.entry("z9_04_korf_1", new BlockPos(5829, 116, -1136)),
            Map.entry("z9_04_korf_2", new BlockPos(5782, 116, -1142)),
            Map.entry("z9_04_korf_3", new BlockPos(5814, 116, -1169)),
            Map.entry("z9_04_pad", new BlockPos(5810, 103, -1106)),
            Map.entry("z9_04_plateau", new BlockPos(5808, 116, -1139)),
            Map.entry("z9_04_plateau_noord", new BlockPos(5814, 116, -1163)),
            Map.entry("z9_04_plateau_oost", new BlockPos(5822, 116, -1143)),
            Map.entry("z9_04_plateau_west", new BlockPos(5788, 116, -1142)),
            Map.entry("z9_04_schijf_1", new BlockPos(5781, 103, -1124)),
            Map.entry("z9_04_schijf_2", new BlockPos(5786, 103, -1124)),
            Map.entry("z9_04_schijf_3", new BlockPos(5791, 103, -1124)),
            Map.entry("z9_04_schijf_4", new BlockPos(5796, 103, -1124)),
            Map.entry("z9_04_slotbord", new BlockPos(5812, 103, -1118)),
            Map.entry("z9_04_strook_1", new BlockPos(5823, 115, -1122)),
            Map.entry("z9_04_strook_2", new BlockPos(5813, 103, -1111)),
            Map.entry("z9_04_tukje", new BlockPos(5791, 103, -1122)),
            Map.entry("z9_04_vuur", new BlockPos(5807, 103, -1124)),
            Map.entry("z9_05_balzaal", new BlockPos(6167, 100, -1382)),
            Map.entry("z9_05_bordes", new BlockPos(6169, 100, -1369)),
            Map.entry("z9_05_danser_1", new BlockPos(6170, 100, -1386)),
            Map.entry("z9_05_danser_2", new BlockPos(6167, 100, -1385)),
            Map.entry("z9_05_danser_3", new BlockPos(6164, 100, -1386)),
            Map.entry("z9_05_danser_4", new BlockPos(6167, 100, -1391)),
            Map.entry("z9_05_danser_5", new BlockPos(6170, 100, -1390)),
            Map.entry("z9_05_decor", new BlockPos(6171, 92, -1418)),
            Map.entry("z9_05_galerij", new BlockPos(6157, 107, -1388)),
            Map.entry("z9_05_guhcinderella", new BlockPos(6167, 100, -1387)),
            Map.entry("z9_05_katapult", new BlockPos(6141, 92, -1370)),
            Map.entry("z9_05_klok", new BlockPos(6167, 119, -1374)),
            Map.entry("z9_05_muiltje", new BlockPos(6163, 100, -1369)),
            Map.entry("z9_05_muis_1", new BlockPos(6190, 92, -1391)),
            Map.entry("z9_05_muis_2", new BlockPos(6190, 92, -1385)),
            Map.entry("z9_05_muis_3", new BlockPos(6194, 92, -1391)),
            Map.entry("z9_05_muis_4", new BlockPos(6194, 92, -1385)),
            Map.entry("z9_05_muis_5", new BlockPos(6198, 92, -1391)),
            Map.entry("z9_05_muis_6", new BlockPos(6198, 92, -1385)),
            Map.entry("z9_05_orkest_1", new BlockPos(6162, 107, -1398)),
            Map.entry("z9_05_orkest_2", new BlockPos(6164, 107, -1399)),
            Map.entry("z9_05_orkest_3", new BlockPos(6167, 107, -1399)),
            Map.entry("z9_05_orkest_4", new BlockPos(6170, 107, -1399)),
            Map.entry("z9_05_orkest_5", new BlockPos(6172, 107, -1398)),
            Map.entry("z9_05_pad", new BlockPos(6169, 92, -1351)),
            Map.entry("z9_05_poef", new BlockPos(6188, 92, -1365)),
            Map.entry("z9_05_pompoen_1", new BlockPos(6181, 92, -1356)),
            Map.entry("z9_05_pompoen_2", new BlockPos(6152, 92, -1357)),
            Map.entry("z9_05_pompoen_3", new BlockPos(6194, 92, -1403)),
            Map.entry("z9_05_pompoen_4", new BlockPos(6146, 92, -1399)),
            Map.entry("z9_05_schoenlepel", new BlockPos(6165, 100, -1370)),
            Map.entry("z9_05_slotbord", new BlockPos(6163, 92, -1354)),
            Map.entry("z9_05_soepfontein", new BlockPos(6165, 100, -1391)),
            Map.entry("z9_05_strook_1", new BlockPos(6178, 92, -1371)),
            Map.entry("z9_05_strook_2", new BlockPos(6168, 119, -1379)),
            Map.entry("z9_05_tegel_1", new BlockPos(6172, 100, -1387)),
            Map.entry("z9_05_tegel_10", new BlockPos(6168, 100, -1393)),
            Map.entry("z9_05_tegel_11", new BlockPos(6171, 100, -1392)),
            Map.entry("z9_05_tegel_12", new BlockPos(6172, 100, -1389)),
            Map.entry("z9_05_tegel_2", new BlockPos(6171, 100, -1384)),
            Map.entry("z9_05_tegel_3", new BlockPos(6168, 100, -1383)),
            Map.entry("z9_05_tegel_4", new BlockPos(6166, 100, -1383)),
            Map.entry("z9_05_tegel_5", new BlockPos(6163, 100, -1384)),
            Map.entry("z9_05_tegel_6", new BlockPos(6162, 100, -1387)),
            Map.entry("z9_05_tegel_7", new BlockPos(6162, 100, -1389)),
            Map.entry("z9_05_tegel_8", new BlockPos(6163, 101, -1392)),
            Map.entry("z9_05_tegel_9", new BlockPos(6166, 100, -1393)),
            Map.entry("z9_05_truffel", new BlockPos(6160, 100, -1383)),
            Map.entry("z9_05_wijzer", new BlockPos(6165, 119, -1375)),
            Map.entry("z9_05_wijzermuis", new BlockPos(6169, 119, -1375)),
            Map.entry("z9_06_bospad", new BlockPos(5658, 86, -1251)),
            Map.entry("z9_06_bospad_eind", new BlockPos(5700, 95, -1185)),
            Map.entry("z9_06_decor", new BlockPos(5708, 95, -1240)),
            Map.entry("z9_06_groepsfoto", new BlockPos(5713, 95, -1207)),
            Map.entry("z9_06_ingredient_1", new BlockPos(5701, 95, -1217)),
            Map.entry("z9_06_ingredient_2", new BlockPos(5701, 95, -1216)),
            Map.entry("z9_06_ingredient_3", new BlockPos(5701, 95, -1215)),
            Map.entry("z9_06_ingredient_4", new BlockPos(5701, 95, -1214)),
            Map.entry("z9_06_ingredient_5", new BlockPos(5705, 95, -1224)),
            Map.entry("z9_06_kaasmeesje_1", new BlockPos(5662, 87, -1234)),
            Map.entry("z9_06_kaasmeesje_2", new BlockPos(5660, 87, -1204)),
            Map.entry("z9_06_kaasmeesje_3", new BlockPos(5685, 91, -1185)),
            Map.entry("z9_06_kiek", new BlockPos(5715, 95, -1202)),
            Map.entry("z9_06_kruimel_1", new BlockPos(5663, 87, -1242)),
            Map.entry("z9_06_kruimel_2", new BlockPos(5659, 87, -1228)),
            Map.entry("z9_06_kruimel_3", new BlockPos(5663, 88, -1212)),
            Map.entry("z9_06_kruimel_4", new BlockPos(5664, 88, -1197)),
            Map.entry("z9_06_kruimel_5", new BlockPos(5676, 89, -1183)),
            Map.entry("z9_06_kruimel_6", new BlockPos(5696, 94, -1186)),
            Map.entry("z9_06_oma", new BlockPos(5708, 95, -1215)),
            Map.entry("z9_06_open_plek", new BlockPos(5663, 86, -1277)),
            Map.entry("z9_06_pad", new BlockPos(5705, 95, -1183)),
            Map.entry("z9_06_roodguhpje", new BlockPos(5712, 95, -1199)),
            Map.entry("z9_06_schommelstoel", new BlockPos(5713, 95, -1216)),
            Map.entry("z9_06_slotbord", new BlockPos(5703, 95, -1198)),
            Map.entry("z9_06_soep", new BlockPos(5703, 96, -1218)),
            Map.entry("z9_06_soeptuin", new BlockPos(5702, 95, -1205)),
            Map.entry("z9_06_stamppot", new BlockPos(5700, 95, -1205)),
            Map.entry("z9_06_strook_1", new BlockPos(5698, 95, -1205)),
            Map.entry("z9_06_strook_2", new BlockPos(5711, 95, -1225)),
            Map.entry("z9_06_wolfbed", new BlockPos(5711, 95, -1223)),
            Map.entry("z9_06_wolfpraat", new BlockPos(5711, 95, -1219)),
            Map.entry("z9_07_appel_1", new BlockPos(5692, 92, -1293)),
            Map.entry("z9_07_appel_2", new BlockPos(5686, 92, -1302)),
            Map.entry("z9_07_appel_3", new BlockPos(5729, 92, -1293)),
            Map.entry("z9_07_appel_4", new BlockPos(5736, 92, -1301)),
            Map.entry("z9_07_blubs", new BlockPos(5711, 92, -1295)),
            Map.entry("z9_07_decor", new BlockPos(5711, 92, -1342)),
            Map.entry("z9_07_drup", new BlockPos(5725, 92, -1321)),
            Map.entry("z9_07_handdoek", new BlockPos(5730, 92, -1318)),
            Map.entry("z9_07_handdoek_1", new BlockPos(5694, 92, -1321)),
            Map.entry("z9_07_handdoek_2", new BlockPos(5701, 92, -1324)),
            Map.entry("z9_07_handdoek_3", new BlockPos(5708, 92, -1326)),
            Map.entry("z9_07_handdoek_4", new BlockPos(5715, 92, -1327)),
            Map.entry("z9_07_handdoek_5", new BlockPos(5720, 92, -1326)),
            Map.entry("z9_07_handdoek_6", new BlockPos(5725, 92, -1324)),
            Map.entry("z9_07_handdoek_7", new BlockPos(5730, 92, -1321)),
            Map.entry("z9_07_kijkmij", new BlockPos(5713, 92, -1293)),
            Map.entry("z9_07_nat", new BlockPos(5693, 92, -1318)),
            Map.entry("z9_07_natst", new BlockPos(5707, 92, -1323)),
            Map.entry("z9_07_natter", new BlockPos(5700, 92, -1321)),
            Map.entry("z9_07_oven", new BlockPos(5730, 92, -1324)),
            Map.entry("z9_07_pad", new BlockPos(5713, 92, -1284)),
            Map.entry("z9_07_plons", new BlockPos(5714, 92, -1324)),
            Map.entry("z9_07_slotbord", new BlockPos(5706, 92, -1287)),
            Map.entry("z9_07_sneeuwguhtje", new BlockPos(5706, 92, -1296)),
            Map.entry("z9_07_spetter", new BlockPos(5720, 92, -1323)),
            Map.entry("z9_07_spiegel", new BlockPos(5711, 92, -1312)),
            Map.entry("z9_07_spiegelvraag", new BlockPos(5711, 92, -1310)),
            Map.entry("z9_07_strook_1", new BlockPos(5710, 92, -1303)),
            Map.entry("z9_07_strook_2", new BlockPos(5711, 92, -1314)),
            Map.entry("z9_07_wasmand", new BlockPos(5714, 92, -1329)),
            Map.entry("z9_08_ballenkelder", new BlockPos(6178, 72, -1146)),
            Map.entry("z9_08_decor", new BlockPos(6174, 92, -1158)),
            Map.entry("z9_08_hein", new BlockPos(6172, 92, -1141)),
            Map.entry("z9_08_kikker", new BlockPos(6174, 92, -1104)),
            Map.entry("z9_08_kikkerblub", new BlockPos(6183, 93, -1127)),
            Map.entry("z9_08_kus", new BlockPos(6183, 92, -1124)),
            Map.entry("z9_08_kust_wacht", new BlockPos(6199, 92, -1132)),
            Map.entry("z9_08_loket", new BlockPos(6199, 92, -1140)),
            Map.entry("z9_08_pad", new BlockPos(6180, 92, -1099)),
            Map.entry("z9_08_slotbord", new BlockPos(6176, 92, -1109)),
            Map.entry("z9_08_strook_1", new BlockPos(6176, 92, -1128)),
            Map.entry("z9_08_strook_2", new BlockPos(6160, 72, -1146)),
            Map.entry("z9_08_stuiter", new BlockPos(6175, 92, -1110)),
            Map.entry("z9_08_vangplek", new BlockPos(6165, 71, -1148)),
            Map.entry("z9_09_bed_1", new BlockPos(5901, 67, -1159)),
            Map.entry("z9_09_bed_2", new BlockPos(5897, 67, -1159)),
            Map.entry("z9_09_bed_3", new BlockPos(5894, 67, -1161)),
            Map.entry("z9_09_bed_4", new BlockPos(5894, 67, -1165)),
            Map.entry("z9_09_bed_5", new BlockPos(5897, 67, -1168)),
            Map.entry("z9_09_broeden", new BlockPos(5899, 67, -1165)),
            Map.entry("z9_09_decor", new BlockPos(5884, 63, -1128)),
            Map.entry("z9_09_koor_1", new BlockPos(5892, 63, -1138)),
            Map.entry("z9_09_koor_10", new BlockPos(5888, 64, -1147)),
            Map.entry("z9_09_koor_11", new BlockPos(5886, 65, -1141)),
            Map.entry("z9_09_koor_12", new BlockPos(5886, 65, -1145)),
            Map.entry("z9_09_koor_2", new BlockPos(5892, 63, -1141)),
            Map.entry("z9_09_koor_3", new BlockPos(5892, 63, -1145)),
            Map.entry("z9_09_koor_4", new BlockPos(5892, 63, -1148)),
            Map.entry("z9_09_koor_5", new BlockPos(5890, 64, -1140)),
            Map.entry("z9_09_koor_6", new BlockPos(5890, 64, -1143)),
            Map.entry("z9_09_koor_7", new BlockPos(5890, 64, -1146)),
            Map.entry("z9_09_koor_8", new BlockPos(5888, 64, -1139)),
            Map.entry("z9_09_koor_9", new BlockPos(5888, 64, -1143)),
            Map.entry("z9_09_koor_spel", new BlockPos(5921, 63, -1143)),
            Map.entry("z9_09_kwaak", new BlockPos(5898, 63, -1135)),
            Map.entry("z9_09_lelijk", new BlockPos(5897, 63, -1151)),
            Map.entry("z9_09_oversteek_van", new BlockPos(5925, 63, -1132)),
            Map.entry("z9_09_pad", new BlockPos(5930, 63, -1141)),
            Map.entry("z9_09_pad_2", new BlockPos(5918, 63, -1172)),
            Map.entry("z9_09_pakje", new BlockPos(5930, 63, -1130)),
            Map.entry("z9_09_reiger", new BlockPos(5901, 63, -1143)),
            Map.entry("z9_09_schelp", new BlockPos(5924, 63, -1143)),
            Map.entry("z9_09_slotbord", new BlockPos(5927, 63, -1131)),
            Map.entry("z9_09_spiegel_plank", new BlockPos(5901, 63, -1117)),
            Map.entry("z9_09_spiegelwater", new BlockPos(5896, 63, -1117)),
            Map.entry("z9_09_strook_1", new BlockPos(5922, 63, -1160)),
            Map.entry("z9_09_strook_2", new BlockPos(5899, 67, -1167)),
            Map.entry("z9_09_toon_1", new BlockPos(5907, 63, -1130)),
            Map.entry("z9_09_toon_2", new BlockPos(5910, 63, -1132)),
            Map.entry("z9_09_toon_3", new BlockPos(5913, 63, -1135)),
            Map.entry("z9_09_toon_4", new BlockPos(5914, 63, -1140)),
            Map.entry("z9_09_toon_5", new BlockPos(5914, 63, -1145)),
            Map.entry("z9_09_toon_6", new BlockPos(5913, 63, -1150)),
            Map.entry("z9_09_toon_7", new BlockPos(5911, 63, -1154)),
            Map.entry("z9_09_toon_8", new BlockPos(5908, 63, -1156)),
            Map.entry("z9_09_vissen", new BlockPos(5924, 63, -1144)),
            Map.entry("z9_10_decor", new BlockPos(6074, 102, -1286)),
            Map.entry("z9_10_guheizer", new BlockPos(6074, 112, -1277)),
            Map.entry("z9_10_kast", new BlockPos(6074, 102, -1238)),
            Map.entry("z9_10_klim_doos", new BlockPos(6063, 123, -1276)),
            Map.entry("z9_10_klim_eind", new BlockPos(6070, 112, -1272)),
            Map.entry("z9_10_klim_start", new BlockPos(6083, 112, -1279)),
            Map.entry("z9_10_klim_top", new BlockPos(6086, 125, -1275)),
            Map.entry("z9_10_niks", new BlockPos(6095, 102, -1252)),
            Map.entry("z9_10_noppes", new BlockPos(6091, 102, -1249)),
            Map.entry("z9_10_pad", new BlockPos(6052, 102, -1236)),
            Map.entry("z9_10_pakje_1", new BlockPos(6089, 102, -1252)),
            Map.entry("z9_10_pakje_2", new BlockPos(6095, 102, -1252)),
            Map.entry("z9_10_pakje_3", new BlockPos(6090, 102, -1249)),
            Map.entry("z9_10_pakje_af", new BlockPos(6076, 112, -1275)),
            Map.entry("z9_10_podium", new BlockPos(6079, 106, -1274)),
            Map.entry("z9_10_sleep", new BlockPos(6071, 102, -1239)),
            Map.entry("z9_10_sleep_eind", new BlockPos(6054, 102, -1237)),
            Map.entry("z9_10_sleep_start", new BlockPos(6074, 102, -1240)),
            Map.entry("z9_10_slip", new BlockPos(6069, 102, -1239)),
            Map.entry("z9_10_slotbord", new BlockPos(6081, 102, -1242)),
            Map.entry("z9_10_spiegel_1", new BlockPos(6062, 105, -1276)),
            Map.entry("z9_10_spiegel_2", new BlockPos(6066, 105, -1276)),
            Map.entry("z9_10_spiegel_3", new BlockPos(6070, 105, -1276)),
            Map.entry("z9_10_spiegel_4", new BlockPos(6074, 105, -1276)),
            Map.entry("z9_10_spiegel_5", new BlockPos(6078, 105, -1276)),
            Map.entry("z9_10_spiegel_6", new BlockPos(6082, 105, -1276)),
            Map.entry("z9_10_spiegel_7", new BlockPos(6086, 105, -1276)),
            Map.entry("z9_10_strook_1", new BlockPos(6086, 102, -1252)),
            Map.entry("z9_10_strook_2", new BlockPos(6064, 123, -1276)),
            Map.entry("z9_10_winkel", new BlockPos(6092, 102, -1249)),
            Map.entry("z9_10_winkel_deur", new BlockPos(6092, 102, -1245)),
            Map.entry("z9_10_zegthet", new BlockPos(6078, 102, -1239)),
            Map.entry("z9_11_a1", new BlockPos(6169, 95, -1219)),
            Map.entry("z9_11_alice", new BlockPos(6158, 68, -1252)),
            Map.entry("z9_11_croquet", new BlockPos(6174, 95, -1206)),
            Map.entry("z9_11_decor", new BlockPos(6166, 95, -1283)),
            Map.entry("z9_11_deurtje", new BlockPos(6190, 68, -1252)),
            Map.entry("z9_11_flesje", new BlockPos(6170, 81, -1258)),
            Map.entry("z9_11_grijnsguh", new BlockPos(6142, 98, -1249)),
            Map.entry("z9_11_h8", new BlockPos(6198, 95, -1248)),
            Map.entry("z9_11_haas", new BlockPos(6149, 95, -1227)),
            Map.entry("z9_11_hartenguhgin", new BlockPos(6172, 95, -1263)),
            Map.entry("z9_11_hoedenguh", new BlockPos(6132, 95, -1223)),
            Map.entry("z9_11_hoek", new BlockPos(6168, 95, -1249)),
            Map.entry("z9_11_kamer", new BlockPos(6178, 68, -1255)),
            Map.entry("z9_11_landing", new BlockPos(6152, 68, -1247)),
            Map.entry("z9_11_pad", new BlockPos(6162, 95, -1196)),
            Map.entry("z9_11_pietje", new BlockPos(6162, 95, -1242)),
            Map.entry("z9_11_rand", new BlockPos(6152, 95, -1243)),
            Map.entry("z9_11_remise", new BlockPos(6205, 100, -1224)),
            Map.entry("z9_11_rups", new BlockPos(6130, 95, -1246)),
            Map.entry("z9_11_schilder_1", new BlockPos(6168, 95, -1268)),
            Map.entry("z9_11_schilder_2", new BlockPos(6173, 95, -1268)),
            Map.entry("z9_11_schilder_3", new BlockPos(6178, 95, -1268)),
            Map.entry("z9_11_slaap_1", new BlockPos(6204, 95, -1245)),
            Map.entry("z9_11_slaap_2", new BlockPos(6204, 95, -1241)),
            Map.entry("z9_11_slaap_3", new BlockPos(6204, 95, -1237)),
            Map.entry("z9_11_slaap_4", new BlockPos(6204, 95, -1233)),
            Map.entry("z9_11_sleutel", new BlockPos(6175, 81, -1255)),
            Map.entry("z9_11_slotbord", new BlockPos(6165, 95, -1207)),
            Map.entry("z9_11_spoor_1", new BlockPos(6162, 95, -1220)),
            Map.entry("z9_11_spoor_2", new BlockPos(6162, 95, -1226)),
            Map.entry("z9_11_spoor_3", new BlockPos(6162, 95, -1232)),
            Map.entry("z9_11_stoel_1", new BlockPos(6136, 95, -1226)),
            Map.entry("z9_11_stoel_10", new BlockPos(6145, 95, -1220)),
            Map.entry("z9_11_stoel_11", new BlockPos(6146, 95, -1226)),
            Map.entry("z9_11_stoel_12", new BlockPos(6147, 95, -1220)),
            Map.entry("z9_11_stoel_13", new BlockPos(6148, 95, -1226)),
            Map.entry("z9_11_stoel_14", new BlockPos(6149, 95, -1220)),
            Map.entry("z9_11_stoel_15", new BlockPos(6150, 95, -1226)),
            Map.entry("z9_11_stoel_16", new BlockPos(6151, 95, -1220)),
            Map.entry("z9_11_stoel_17", new BlockPos(6152, 95, -1226)),
            Map.entry("z9_11_stoel_18", new BlockPos(6153, 95, -1220)),
            Map.entry("z9_11_stoel_2", new BlockPos(6137, 95, -1220)),
            Map.entry("z9_11_stoel_3", new BlockPos(6138, 95, -1226)),
            Map.entry("z9_11_stoel_4", new BlockPos(6139, 95, -1220)),
            Map.entry("z9_11_stoel_5", new BlockPos(6140, 95, -1226)),
            Map.entry("z9_11_stoel_6", new BlockPos(6141, 95, -1220)),
            Map.entry("z9_11_stoel_7", new BlockPos(6142, 95, -1226)),
            Map.entry("z9_11_stoel_8", new BlockPos(6143, 95, -1220)),
            Map.entry("z9_11_stoel_9", new BlockPos(6144, 95, -1226)),
            Map.entry("z9_11_strook_1", new BlockPos(6140, 95, -1235)),
            Map.entry("z9_11_strook_2", new BlockPos(6149, 68, -1250)),
            Map.entry("z9_11_terug", new BlockPos(6198, 95, -1254)),
            Map.entry("z9_11_terug_boven", new BlockPos(6198, 95, -1257)),
            Map.entry("z9_11_terug_onder", new BlockPos(6198, 68, -1257)),
            Map.entry("z9_11_theepot", new BlockPos(6131, 95, -1237)),
            Map.entry("z9_11_tuin", new BlockPos(6199, 68, -1251)),
            Map.entry("z9_12_decor", new BlockPos(6084, 99, -1395)),
            Map.entry("z9_12_gelaarsd", new BlockPos(6089, 99, -1353)),
            Map.entry("z9_12_groen", new BlockPos(6100, 101, -1371)),
            Map.entry("z9_12_groen_zolder", new BlockPos(6107, 118, -1376)),
            Map.entry("z9_12_grootspraak", new BlockPos(6097, 99, -1357)),
            Map.entry("z9_12_hoed", new BlockPos(6084, 135, -1377)),
            Map.entry("z9_12_laarzenmaker", new BlockPos(6084, 101, -1375)),
            Map.entry("z9_12_markies", new BlockPos(6094, 101, -1377)),
            Map.entry("z9_12_markieskamer", new BlockPos(6084, 118, -1377)),
            Map.entry("z9_12_molen", new BlockPos(6065, 110, -1378)),
            Map.entry("z9_12_muur", new BlockPos(6072, 99, -1354)),
            Map.entry("z9_12_nogmeer", new BlockPos(6092, 99, -1351)),
            Map.entry("z9_12_pad", new BlockPos(6088, 99, -1332)),
            Map.entry("z9_12_rand", new BlockPos(6084, 127, -1367)),
            Map.entry("z9_12_slotbord", new BlockPos(6085, 99, -1341)),
            Map.entry("z9_12_strook_1", new BlockPos(6059, 101, -1370)),
            Map.entry("z9_12_strook_2", new BlockPos(6110, 99, -1348)),
            Map.entry("z9_12_testrondje", new BlockPos(6102, 99, -1340)),
            Map.entry("z9_12_touw_1", new BlockPos(6064, 99, -1340)),
            Map.entry("z9_12_touw_2", new BlockPos(6070, 99, -1337)),
            Map.entry("z9_12_touw_3", new BlockPos(6076, 99, -1340)),
            Map.entry("z9_12_winkel", new BlockPos(6086, 101, -1376)),
            Map.entry("z9_13_brievenbus", new BlockPos(6099, 100, -1173)),
            Map.entry("z9_13_dak", new BlockPos(6095, 123, -1182)),
            Map.entry("z9_13_decor", new BlockPos(6090, 100, -1207)),
            Map.entry("z9_13_kamer", new BlockPos(6095, 107, -1189)),
            Map.entry("z9_13_muur", new BlockPos(6090, 100, -1191)),
            Map.entry("z9_13_naald", new BlockPos(6108, 123, -1187)),
            Map.entry("z9_13_nogmeer", new BlockPos(6097, 100, -1193)),
            Map.entry("z9_13_nogmeer_tuin", new BlockPos(6086, 100, -1169)),
            Map.entry("z9_13_pad", new BlockPos(6086, 100, -1151)),
            Map.entry("z9_13_publiek_1", new BlockPos(6098, 100, -1164)),
            Map.entry("z9_13_publiek_2", new BlockPos(6104, 100, -1160)),
            Map.entry("z9_13_publiek_3", new BlockPos(6108, 100, -1161)),
            Map.entry("z9_13_repelguhtje", new BlockPos(6093, 100, -1176)),
            Map.entry("z9_13_slotbord", new BlockPos(6087, 100, -1159)),
            Map.entry("z9_13_spin", new BlockPos(6075, 100, -1177)),
            Map.entry("z9_13_spinwiel", new BlockPos(6076, 100, -1176)),
            Map.entry("z9_13_stronk", new BlockPos(6107, 101, -1169)),
            Map.entry("z9_13_strook_1", new BlockPos(6108, 123, -1187)),
            Map.entry("z9_13_strook_2", new BlockPos(6090, 100, -1189)),
            Map.entry("z9_13_vlasje", new BlockPos(6094, 100, -1192)),
            Map.entry("z9_13_vlasje_tuin", new BlockPos(6088, 100, -1169)),
            Map.entry("z9_13_vuur", new BlockPos(6103, 100, -1163)),
            Map.entry("z9_13_vuurblok", new BlockPos(6105, 100, -1165)),
            Map.entry("z9_aankomst", new BlockPos(5812, 66, -870)),
            Map.entry("z9_anker_01_paard", new BlockPos(5771, 101, -1347)),
            Map.entry("z9_anker_02_decor", new BlockPos(5702, 91, -1118)),
            Map.entry("z9_anker_03_decor", new BlockPos(5787, 102, -1301)),
            Map.entry("z9_anker_04_decor", new BlockPos(5806, 103, -1177)),
            Map.entry("z9_anker_05_wijzer", new BlockPos(6167, 125, -1375)),
            Map.entry("z9_anker_07_bed_1", new BlockPos(5693, 91, -1313)),
            Map.entry("z9_anker_07_bed_2", new BlockPos(5700, 91, -1316)),
            Map.entry("z9_anker_07_bed_3", new BlockPos(5707, 91, -1317)),
            Map.entry("z9_anker_07_bed_4", new BlockPos(5714, 91, -1318)),
            Map.entry("z9_anker_07_bed_5", new BlockPos(5720, 91, -1318)),
            Map.entry("z9_anker_07_bed_6", new BlockPos(5725, 91, -1316)),
            Map.entry("z9_anker_07_bed_7", new BlockPos(5730, 91, -1313)),
            Map.entry("z9_anker_08_bal_1", new BlockPos(6154, 92, -1121)),
            Map.entry("z9_anker_08_bal_2", new BlockPos(6195, 92, -1115)),
            Map.entry("z9_anker_08_bal_3", new BlockPos(6170, 92, -1110)),
            Map.entry("z9_anker_08_bal_4", new BlockPos(6198, 92, -1123)),
            Map.entry("z9_anker_08_bal_val", new BlockPos(6170, 83, -1149)),
            Map.entry("z9_anker_09_ei_1", new BlockPos(5900, 67, -1162)),
            Map.entry("z9_anker_09_ei_2", new BlockPos(5901, 67, -1166)),
            Map.entry("z9_anker_09_ei_3", new BlockPos(5898, 67, -1164)),
            Map.entry("z9_anker_09_kanaal", new BlockPos(5932, 62, -1126)),
            Map.entry("z9_anker_10_cam_1", new BlockPos(6058, 106, -1231)),
            Map.entry("z9_anker_10_cam_2", new BlockPos(6083, 105, -1234)),
            Map.entry("z9_anker_10_dubbel_1", new BlockPos(6062, 105, -1279)),
            Map.entry("z9_anker_10_dubbel_2", new BlockPos(6066, 105, -1279)),
            Map.entry("z9_anker_10_dubbel_3", new BlockPos(6070, 105, -1279)),
            Map.entry("z9_anker_10_dubbel_4", new BlockPos(6074, 105, -1279)),
            Map.entry("z9_anker_10_dubbel_5", new BlockPos(6078, 105, -1279)),
            Map.entry("z9_anker_10_dubbel_6", new BlockPos(6082, 105, -1279)),
            Map.entry("z9_anker_10_dubbel_7", new BlockPos(6086, 105, -1279)),
            Map.entry("z9_anker_11_decor", new BlockPos(6166, 95, -1283)),
            Map.entry("z9_anker_12_decor", new BlockPos(6084, 99, -1395)),
            Map.entry("z9_anker_13_decor", new BlockPos(6090, 100, -1207)),
            Map.entry("z9_anker_terugportaal", new BlockPos(5976, 69, -980)),
            Map.entry("z9_anker_voorleesboek", new BlockPos(5986, 70, -993)),
            Map.entry("z9_ballenkelder", new BlockPos(6178, 72, -1146)),
            Map.entry("z9_balzaal", new BlockPos(6167, 100, -1382)),
            Map.entry("z9_bank", new BlockPos(6008, 69, -1001)),
            Map.entry("z9_bank_kluis", new BlockPos(6013, 75, -1002)),
            Map.entry("z9_bank_uitkijk", new BlockPos(6006, 87, -1000)),
            Map.entry("z9_bigguhs", new BlockPos(5789, 102, -1232)),
            Map.entry("z9_bladgoud_1", new BlockPos(5648, 71, -1474)),
            Map.entry("z9_bladgoud_2", new BlockPos(5646, 71, -1026)),
            Map.entry("z9_bladgoud_3", new BlockPos(6234, 71, -1026)),
            Map.entry("z9_blubs", new BlockPos(5711, 92, -1295)),
            Map.entry("z9_boekenlegger", new BlockPos(5994, 69, -981)),
            Map.entry("z9_bordje_1", new BlockPos(6010, 84, -1239)),
            Map.entry("z9_bordje_2", new BlockPos(6024, 85, -1373)),
            Map.entry("z9_bordje_3", new BlockPos(6066, 99, -1126)),
            Map.entry("z9_bordje_4", new BlockPos(6137, 94, -1117)),
            Map.entry("z9_bordje_5", new BlockPos(6108, 98, -1403)),
            Map.entry("z9_bouwkoek_1", new BlockPos(5845, 90, -1298)),
            Map.entry("z9_bouwkoek_2", new BlockPos(5858, 90, -1253)),
            Map.entry("z9_bouwkoek_3", new BlockPos(5847, 91, -1212)),
            Map.entry("z9_bouwkoek_4", new BlockPos(5748, 96, -1305)),
            Map.entry("z9_brug2_strook", new BlockPos(5924, 65, -1188)),
            Map.entry("z9_brug_1", new BlockPos(5939, 67, -1320)),
            Map.entry("z9_brug_2", new BlockPos(5939, 67, -1192)),
            Map.entry("z9_brug_3", new BlockPos(5939, 67, -1082)),
            Map.entry("z9_brug_noord", new BlockPos(5952, 67, -1490)),
            Map.entry("z9_brug_zuid", new BlockPos(5715, 69, -887)),
            Map.entry("z9_doorn", new BlockPos(5702, 91, -1081)),
            Map.entry("z9_doorn_kamer", new BlockPos(5715, 117, -1094)),
            Map.entry("z9_drukker", new BlockPos(5988, 69, -973)),
            Map.entry("z9_drukpers", new BlockPos(5984, 69, -969)),
            Map.entry("z9_duim", new BlockPos(6232, 71, -1464)),
            Map.entry("z9_duim_strook", new BlockPos(6238, 71, -1477)),
            Map.entry("z9_e_strook", new BlockPos(5691, 98, -1423)),
            Map.entry("z9_e_voet", new BlockPos(5687, 93, -1403)),
            Map.entry("z9_ezelsoor", new BlockPos(6196, 88, -1064)),
            Map.entry("z9_ezelsoor_hoek", new BlockPos(6210, 87, -1050)),
            Map.entry("z9_ezelsoor_onder", new BlockPos(6188, 88, -1072)),
            Map.entry("z9_garen", new BlockPos(5999, 69, -967)),
            Map.entry("z9_grens_noord", new BlockPos(5865, 74, -1664)),
            Map.entry("z9_grens_west", new BlockPos(5577, 70, -833)),
            Map.entry("z9_grens_zuid", new BlockPos(5796, 65, -834)),
            Map.entry("z9_guhbin", new BlockPos(5808, 103, -1131)),
            Map.entry("z9_guhbin_guhbin", new BlockPos(5811, 103, -1122)),
            Map.entry("z9_herberg", new BlockPos(5994, 69, -1004)),
            Map.entry("z9_herberg_bed_1", new BlockPos(5988, 74, -1006)),
            Map.entry("z9_herberg_bed_2", new BlockPos(5991, 74, -1006)),
            Map.entry("z9_herberg_bed_3", new BlockPos(5994, 74, -1006)),
            Map.entry("z9_herberg_bed_4", new BlockPos(5997, 74, -1006)),
            Map.entry("z9_herberg_deur", new BlockPos(5991, 69, -996)),
            Map.entry("z9_herberg_zolder", new BlockPos(5992, 74, -1002)),
            Map.entry("z9_hol", new BlockPos(6152, 95, -1238)),
            Map.entry("z9_hoofdletter", new BlockPos(6008, 69, -1003)),
            Map.entry("z9_inktpot", new BlockPos(6062, 99, -1107)),
            Map.entry("z9_inktpot_top", new BlockPos(6080, 161, -1103)),
            Map.entry("z9_kampvuur_boekenlegger", new BlockPos(5994, 69, -984)),
            Map.entry("z9_kampvuur_inktpot", new BlockPos(6062, 99, -1102)),
            Map.entry("z9_kampvuur_noordlint", new BlockPos(5968, 65, -1453)),
            Map.entry("z9_kampvuur_vuur", new BlockPos(6103, 100, -1165)),
            Map.entry("z9_kantlijn", new BlockPos(5983, 69, -991)),
            Map.entry("z9_kantlijnbos", new BlockPos(5663, 88, -1218)),
            Map.entry("z9_kast", new BlockPos(6074, 102, -1238)),
            Map.entry("z9_kikker", new BlockPos(6174, 92, -1104)),
            Map.entry("z9_klit_1", new BlockPos(5775, 107, -1358)),
            Map.entry("z9_klit_2", new BlockPos(5785, 117, -1354)),
            Map.entry("z9_klit_3", new BlockPos(5776, 109, -1365)),
            Map.entry("z9_klok", new BlockPos(6167, 119, -1374)),
            Map.entry("z9_klos", new BlockPos(6095, 100, -1173)),
            Map.entry("z9_kolom", new BlockPos(6007, 69, -975)),
            Map.entry("z9_korf_kaft", new BlockPos(5647, 71, -1120)),
            Map.entry("z9_kruimel_1", new BlockPos(5663, 87, -1242)),
            Map.entry("z9_kruimel_2", new BlockPos(5659, 87, -1228)),
            Map.entry("z9_kruimel_3", new BlockPos(5663, 88, -1212)),
            Map.entry("z9_kruimel_4", new BlockPos(5664, 88, -1197)),
            Map.entry("z9_kruimel_5", new BlockPos(5676, 89, -1183)),
            Map.entry("z9_kruimel_6", new BlockPos(5696, 94, -1186)),
            Map.entry("z9_kwartiermeester", new BlockPos(6007, 69, -977)),
            Map.entry("z9_laars", new BlockPos(6091, 99, -1355)),
            Map.entry("z9_laars_hoed", new BlockPos(6084, 135, -1377)),
            Map.entry("z9_leermeester_naaien", new BlockPos(5999, 69, -969)),
            Map.entry("z9_leeslamp", new BlockPos(5996, 69, -1004)),
            Map.entry("z9_legger_bord", new BlockPos(5974, 69, -996)),
            Map.entry("z9_legger_strook", new BlockPos(5974, 69, -999)),
            Map.entry("z9_legger_zijpad", new BlockPos(5963, 67, -1002)),
            Map.entry("z9_letter_e", new BlockPos(5691, 98, -1417)),
            Map.entry("z9_lezenaar", new BlockPos(5986, 69, -992)),
            Map.entry("z9_lint", new BlockPos(5919, 66, -937)),
            Map.entry("z9_noordlint", new BlockPos(5958, 65, -1459)),
            Map.entry("z9_oma", new BlockPos(5708, 95, -1215)),
            Map.entry("z9_pannenkoek_1", new BlockPos(5691, 91, -1099)),
            Map.entry("z9_pannenkoek_2", new BlockPos(5696, 91, -1099)),
            Map.entry("z9_pannenkoek_3", new BlockPos(5690, 91, -1091)),
            Map.entry("z9_pion_spoor_1", new BlockPos(6162, 95, -1220)),
            Map.entry("z9_pion_spoor_2", new BlockPos(6162, 95, -1226)),
            Map.entry("z9_pion_spoor_3", new BlockPos(6162, 95, -1232)),
            Map.entry("z9_pompoen_1", new BlockPos(6181, 92, -1356)),
            Map.entry("z9_pompoen_2", new BlockPos(6152, 92, -1357)),
            Map.entry("z9_pompoen_3", new BlockPos(6194, 92, -1403)),
            Map.entry("z9_pompoen_4", new BlockPos(6146, 92, -1399)),
            Map.entry("z9_post", new BlockPos(6015, 69, -987)),
            Map.entry("z9_post_deur", new BlockPos(6009, 69, -989)),
            Map.entry("z9_post_zolder", new BlockPos(6018, 74, -987)),
            Map.entry("z9_rug", new BlockPos(5894, 65, -1200)),
            Map.entry("z9_schaak", new BlockPos(6163, 95, -1233)),
            Map.entry("z9_schelp", new BlockPos(5924, 63, -1143)),
            Map.entry("z9_spiegelwater", new BlockPos(5896, 63, -1117)),
            Map.entry("z9_terugportaal", new BlockPos(5976, 69, -980)),
            Map.entry("z9_theetafel", new BlockPos(6147, 95, -1218)),
            Map.entry("z9_toren", new BlockPos(5784, 101, -1340)),
            Map.entry("z9_toren_kamer", new BlockPos(5782, 135, -1358)),
            Map.entry("z9_toren_top", new BlockPos(5779, 135, -1352)),
            Map.entry("z9_veer_strook", new BlockPos(6082, 161, -1104)),
            Map.entry("z9_vis_beek", new BlockPos(5954, 65, -1226)),
            Map.entry("z9_vis_brug3", new BlockPos(5928, 63, -1087)),
            Map.entry("z9_vis_inkt", new BlockPos(6152, 95, -1179)),
            Map.entry("z9_voetnoot", new BlockPos(6017, 69, -987)),
            Map.entry("z9_vuur", new BlockPos(6103, 100, -1163)),
            Map.entry("z9_winkel", new BlockPos(6092, 102, -1249)),
            Map.entry("z9_zetfout", new BlockPos(5988, 69, -970))
    );

    /** alias + prefix-grammatica: {@code anker_z9_*} en {@code z9_anker_*} tellen als hetzelfde punt. */
    @Nullable
    public static BlockPos plek(@Nullable String id) {
        // Maps built by Map.ofEntries do not allow null keys, so handing null to ALLE.get could
        // throw a NullPointerException. Returning null here gives a null id the same result as an
        // unknown one.
        if (id == null) return null;
        // Only the anker_z9_ spelling is rewritten; ids already spelled z9_anker_ pass through
        // unchanged, so both spellings reach one entry. For "anker_z9_09_kanaal" the
        // nine-character prefix is dropped, leaving "09_kanaal", which becomes
        // "z9_anker_09_kanaal" and yields (5932, 62, -1126). Any id that is not a key returns
        // null, including the bare prefix. Map.ofEntries rejects duplicate keys during class
        // initialization, so each id appears once. Different ids may still share a position:
        // z9_toren_kamer and z9_01_toren_kamer both sit at (5782, 135, -1358).
        return ALLE.get(id.startsWith("anker_z9_") ? "z9_anker_" + id.substring("anker_z9_".length()) : id);
    }

    /** welk gebied zit op x,y,z? (y bepaalt de laag) */
    @Nullable
    public static Gebied gebied(double x, double y, double z) {
        // The first entry in GEBIEDEN order that accepts the point wins. After z9_boekenlegger the
        // list runs from narrow to wide: the rooms with tight y bands, then the fairy-tale
        // circles, then the z9_haag and z9_inkt rings, then the page strips and borders, and
        // z9_boek last. For example, z9_toren_kamer (centre 5782,-1360, radius 10, y 133 to 150)
        // lies inside the x,z circle of z9_toren, and z9_lelijk overlaps z9_vouw; each is listed
        // ahead of its larger neighbour. A new entry nested inside an existing one has to go
        // before it, or the outer entry shadows it.
        for (Gebied g : GEBIEDEN) if (g.kern().bevat(x, y, z)) return g;
        // A point reaches this line only when no entry accepted it, not even z9_boek, the last and
        // widest box, spanning x 5568 to 6335 and z -1664 to -891. Callers get null rather than a
        // default area.
        return null;
    }

    /** plat (x,z); voor wie geen y heeft bij de hand. */
    @Nullable
    public static Gebied gebied(double x, double z) {
        // Entries whose kern reports gelaagd() are skipped without being tested, so the scan falls
        // through to the next entry in order. For a point lying under such an entry, the result is
        // a later and usually wider one, often a fairy-tale circle, a strip or z9_boek. Apart from
        // the skip, the order and first-match rule are the same as in the three-coordinate
        // overload.
        for (Gebied g : GEBIEDEN) if (!g.kern().gelaagd() && g.kern().bevat(x, z)) return g;
        // This is reached when every non-layered entry rejects the point, so null has the same
        // meaning as in the other overload, minus the skipped entries.
        return null;
    }

    /**
     * Scans SPROOKJES in nr order and returns the first clearing whose bevat accepts the point
     * with the given marge. marge is in blocks and is added to the radius, or to each side of the
     * LELIJK box. If a point falls within the widened reach of two clearings, the lower nr wins.
     * veilig calls this with 4.
     */
    @Nullable
    public static Sprookje sprookje(double x, double z, double marge) {
        // Example: for (5782.5, -1330) with marge 0, toren gives dz 33.5, which is over 30, so
        // toren is rejected and the scan moves on. With marge 4 the limit becomes 34, and 33.5 <=
        // 34, so toren, nr 1, is returned before any other clearing is tried.
        for (Sprookje s : SPROOKJES) if (s.bevat(x, z, marge)) return s;
        return null;
    }

    /**
     * Looks up by sleutel, not by gebied tag, using exact, case-sensitive equality.
     * sprookje("guheizer") returns clearing 10, while "kast", "z9_kast" or "Guheizer" return null.
     */
    @Nullable
    public static Sprookje sprookje(String sleutel) {
        // equals is called on each stored key with the argument, never on the argument itself. A
        // null sleutel therefore compares false against all thirteen keys and the method returns
        // null instead of throwing.
        for (Sprookje s : SPROOKJES) if (s.sleutel().equals(sleutel)) return s;
        return null;
    }

    /** veilig: binnen een sprookje (marge 4) of binnen 30 blokken van de boekenlegger. */
    public static boolean veilig(double x, double z) {
        // The centre (5994.5, -983.5) is the middle of block (5994, -984), the same centre as the
        // z9_boekenlegger cylinder in GEBIEDEN, but the radius here is 30 instead of 26. It is
        // also not the BOEKENLEGGER anchor, which lies at (5994, 69, -981). dz is written with a
        // plus because the centre z is negative: z + 983.5 equals z minus -983.5.
        double dx = x - 5994.5, dz = z + 983.5;
        // The clearing scan runs first with margin 4, and the distance check is evaluated only
        // when no clearing matched. Example: (6024.5, -983.5) gives dx 30, and 900 <= 900, so it
        // is safe; (6025, -983.5) gives 930.25 and is not. The answer comes from geometry alone
        // and never reads the veilig flags of GEBIEDEN. A point 28 blocks east of the centre lies
        // outside the radius-26 z9_boekenlegger cylinder, yet counts as safe here.
        return sprookje(x, z, 4) != null || dx * dx + dz * dz <= 30 * 30;
    }

    /** de boekenlegger. */
    public static final BlockPos BOEKENLEGGER = ALLE.get("z9_boekenlegger");

    /**
     * The private constructor stops instances from being created; everything is reached through
     * the static tables and lookups.
     */
    private Z9WereldPlekken() {}
}

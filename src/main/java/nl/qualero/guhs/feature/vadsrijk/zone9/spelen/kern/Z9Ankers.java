/*
 * Holds fixed named world positions with a yaw, plus one flat list of numbers. The static block
 * puts every position into ALLE once, when the class is first initialised, through addAnchor. Each
 * entry is an array {x, y, z, yaw}, found only by its exact id string. ROETSJ holds 195 values
 * read as 65 rows of three, and the rest of this class does not touch it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.HashMap;
import java.util.Map;

final class Z9Ankers {
    /**
     * Must stay declared above the static block: Java runs static initialisers in text order, so
     * moving it below would leave it null when addAnchor runs and class loading would fail. An id
     * added twice keeps only the later entry, and an unknown id gets null from the map.
     */
    static final Map<String, double[]> ALLE = new HashMap<>();
    /**
     * The middle value of each row falls on every row, from 0.89 down to -32.8. Static final fixes
     * only the array reference, not its elements.
     */
    static final double[] ROETSJ = {
        -0.6, 0.89, 1.62,
        0.89, 0.21, 0.54,
        2.12, -0.47, -0.83,
        3.04, -1.15, -2.42,
        3.61, -1.83, -4.17,
        3.8, -2.51, -6.0,
        3.61, -3.19, -7.83,
        3.04, -3.87, -9.58,
        2.12, -4.55, -11.17,
        0.09, -5.18, -11.65,
        -1.2, -5.71, -12.58,
        -2.65, -6.24, -13.23,
        -4.21, -6.76, -13.56,
        -5.79, -7.29, -13.56,
        -7.35, -7.82, -13.23,
        -8.8, -8.35, -12.58,
        -10.09, -8.88, -11.65,
        -11.15, -9.41, -10.47,
        -11.94, -9.94, -9.09,
        -12.43, -10.47, -7.58,
        -12.6, -11.0, -6.0,
        -12.43, -11.53, -4.42,
        -11.94, -12.06, -2.91,
        -11.15, -12.59, -1.53,
        -10.09, -13.12, -0.35,
        -8.8, -13.65, 0.58,
        -7.35, -14.18, 1.23,
        -5.79, -14.71, 1.56,
        -4.21, -15.24, 1.56,
        -2.65, -15.76, 1.23,
        -1.2, -16.29, 0.58,
        0.09, -16.82, -0.35,
        1.15, -17.35, -1.53,
        1.94, -17.88, -2.91,
        2.43, -18.41, -4.42,
        2.6, -18.94, -6.0,
        2.43, -19.47, -7.58,
        1.94, -20.0, -9.09,
        1.15, -20.47, -10.47,
        0.09, -20.95, -11.65,
        -1.2, -21.42, -12.58,
        -2.65, -21.9, -13.23,
        -4.21, -22.37, -13.56,
        -5.79, -22.84, -13.56,
        -7.35, -23.32, -13.23,
        -8.8, -23.79, -12.58,
        -10.09, -24.27, -11.65,
        -11.15, -24.74, -10.47,
        -11.94, -25.22, -9.09,
        -12.43, -25.69, -7.58,
        -12.6, -26.16, -6.0,
        -12.43, -26.64, -4.42,
        -11.94, -27.11, -2.91,
        -11.15, -27.59, -1.53,
        -10.09, -28.06, -0.35,
        -8.8, -28.53, 0.58,
        -7.35, -29.01, 1.23,
        -5.79, -29.48, 1.56,
        -4.21, -29.96, 1.56,
        -2.65, -30.43, 1.23,
        -1.2, -30.91, 0.58,
        0.09, -31.38, -0.35,
        1.15, -31.85, -1.53,
        1.94, -32.33, -2.91,
        2.43, -32.8, -4.42};

    static {
        // Each call stores x, y, z and yaw in that order, so z9_01_roetsj_op becomes {5787, 134,
        // -1354, 90}.
        addAnchor("z9_01_roetsj_op", 5787, 134, -1354, 90);
        addAnchor("z9_01_roetsj_af", 5793, 101, -1346, 0);
        addAnchor("z9_02_voeteneind", 5712, 117, -1096, 180);
        addAnchor("z9_02_uitgang", 5704, 91, -1079, 0);
        // The heg pairs share x 5702 and yaw 180; each _binnen entry lies four or five blocks
        // further toward negative z than its partner, for example -1052 to -1057.
        addAnchor("z9_02_heg_1", 5702, 91, -1052, 180);
        addAnchor("z9_02_heg_1_binnen", 5702, 91, -1057, 180);
        addAnchor("z9_02_heg_2", 5702, 91, -1063, 180);
        addAnchor("z9_02_heg_2_binnen", 5702, 91, -1067, 180);
        addAnchor("z9_02_heg_3", 5702, 91, -1070, 180);
        addAnchor("z9_02_heg_3_binnen", 5702, 91, -1074, 180);
        addAnchor("z9_03_kruis", 5779, 102, -1241, 90);
        addAnchor("z9_03_hooi_top", 5749, 108, -1242, 90);
        addAnchor("z9_04_kabel_oost", 5825, 116, -1136, 90);
        addAnchor("z9_04_kabel_west", 5789, 116, -1135, 270);
        addAnchor("z9_04_geefmand", 5811, 103, -1113, 270);
        addAnchor("z9_05_katapult", 6141, 92, -1370, 270);
        addAnchor("z9_05_bordes", 6169, 100, -1369, 0);
        addAnchor("z9_05_wijzer", 6165, 119, -1375, 180);
        // The anker_ prefix makes a separate key: anker_z9_05_wijzer and z9_05_wijzer both exist,
        // with different x, y and yaw.
        addAnchor("anker_z9_05_wijzer", 6167, 125, -1375, 0);
        addAnchor("z9_06_soep", 5703, 96, -1218, 180);
        // The seven bed anchors share y 91 and yaw 180, with x rising from 5693 to 5730.
        addAnchor("anker_z9_07_bed_1", 5693, 91, -1313, 180);
        addAnchor("anker_z9_07_bed_2", 5700, 91, -1316, 180);
        addAnchor("anker_z9_07_bed_3", 5707, 91, -1317, 180);
        addAnchor("anker_z9_07_bed_4", 5714, 91, -1318, 180);
        addAnchor("anker_z9_07_bed_5", 5720, 91, -1318, 180);
        addAnchor("anker_z9_07_bed_6", 5725, 91, -1316, 180);
        addAnchor("anker_z9_07_bed_7", 5730, 91, -1313, 180);
        addAnchor("z9_08_vangplek", 6165, 71, -1148, 270);
        addAnchor("z9_08_loket", 6199, 92, -1140, 180);
        addAnchor("z9_08_kus", 6183, 92, -1124, 180);
        addAnchor("z9_09_broeden", 5899, 67, -1165, 90);
        addAnchor("z9_09_spiegel_plank", 5901, 63, -1117, 270);
        // The spiegel anchors step x by four, from 6062 to 6086, at the same y and z.
        addAnchor("z9_10_spiegel_1", 6062, 105, -1276, 180);
        addAnchor("z9_10_spiegel_2", 6066, 105, -1276, 180);
        addAnchor("z9_10_spiegel_3", 6070, 105, -1276, 180);
        addAnchor("z9_10_spiegel_4", 6074, 105, -1276, 180);
        addAnchor("z9_10_spiegel_5", 6078, 105, -1276, 180);
        addAnchor("z9_10_spiegel_6", 6082, 105, -1276, 180);
        addAnchor("z9_10_spiegel_7", 6086, 105, -1276, 180);
        addAnchor("z9_10_klim_start", 6083, 112, -1279, 90);
        addAnchor("z9_10_klim_doos", 6063, 123, -1276, 90);
        addAnchor("z9_10_klim_top", 6086, 125, -1275, 270);
        addAnchor("z9_10_klim_eind", 6070, 112, -1272, 270);
        addAnchor("z9_11_landing", 6152, 68, -1247, 0);
        addAnchor("z9_11_flesje", 6170, 81, -1258, 270);
        addAnchor("z9_11_sleutel", 6175, 81, -1255, 270);
        addAnchor("z9_11_kamer", 6178, 68, -1255, 90);
        addAnchor("z9_11_a1", 6169, 95, -1219, 180);
        addAnchor("z9_schaak", 6163, 95, -1233, 270);
        addAnchor("z9_theetafel", 6147, 95, -1218, 180);
        // The stoel series steps x by one from 6136 to 6153. Odd numbers sit at z -1226 with yaw
        // 0, even numbers at z -1220 with yaw 180.
        addAnchor("z9_11_stoel_1", 6136, 95, -1226, 0);
        addAnchor("z9_11_stoel_2", 6137, 95, -1220, 180);
        addAnchor("z9_11_stoel_3", 6138, 95, -1226, 0);
        addAnchor("z9_11_stoel_4", 6139, 95, -1220, 180);
        addAnchor("z9_11_stoel_5", 6140, 95, -1226, 0);
        addAnchor("z9_11_stoel_6", 6141, 95, -1220, 180);
        addAnchor("z9_11_stoel_7", 6142, 95, -1226, 0);
        addAnchor("z9_11_stoel_8", 6143, 95, -1220, 180);
        addAnchor("z9_11_stoel_9", 6144, 95, -1226, 0);
        addAnchor("z9_11_stoel_10", 6145, 95, -1220, 180);
        addAnchor("z9_11_stoel_11", 6146, 95, -1226, 0);
        addAnchor("z9_11_stoel_12", 6147, 95, -1220, 180);
        addAnchor("z9_11_stoel_13", 6148, 95, -1226, 0);
        addAnchor("z9_11_stoel_14", 6149, 95, -1220, 180);
        addAnchor("z9_11_stoel_15", 6150, 95, -1226, 0);
        addAnchor("z9_11_stoel_16", 6151, 95, -1220, 180);
        addAnchor("z9_11_stoel_17", 6152, 95, -1226, 0);
        addAnchor("z9_11_stoel_18", 6153, 95, -1220, 180);
        addAnchor("z9_12_testrondje", 6102, 99, -1340, 90);
        addAnchor("z9_13_muur", 6090, 100, -1191, 90);
        // The toon anchors share y 63 and yaw 90; x rises from 5907 to 5914 and falls back to
        // 5908, while z keeps falling from -1130 to -1156.
        addAnchor("z9_09_toon_1", 5907, 63, -1130, 90);
        addAnchor("z9_09_toon_2", 5910, 63, -1132, 90);
        addAnchor("z9_09_toon_3", 5913, 63, -1135, 90);
        addAnchor("z9_09_toon_4", 5914, 63, -1140, 90);
        addAnchor("z9_09_toon_5", 5914, 63, -1145, 90);
        addAnchor("z9_09_toon_6", 5913, 63, -1150, 90);
        addAnchor("z9_09_toon_7", 5911, 63, -1154, 90);
        addAnchor("z9_09_toon_8", 5908, 63, -1156, 90);
        addAnchor("z9_09_koor_spel", 5921, 63, -1143, 90);
        addAnchor("z9_05_balzaal", 6167, 100, -1382, 180);
        // The twelve tegel anchors share y 100 and yaw 0, with x between 6162 and 6172 and z
        // between -1393 and -1383.
        addAnchor("z9_05_tegel_1", 6172, 100, -1387, 0);
        addAnchor("z9_05_tegel_2", 6171, 100, -1384, 0);
        addAnchor("z9_05_tegel_3", 6168, 100, -1383, 0);
        addAnchor("z9_05_tegel_4", 6166, 100, -1383, 0);
        addAnchor("z9_05_tegel_5", 6163, 100, -1384, 0);
        addAnchor("z9_05_tegel_6", 6162, 100, -1387, 0);
        addAnchor("z9_05_tegel_7", 6162, 100, -1389, 0);
        addAnchor("z9_05_tegel_8", 6163, 100, -1392, 0);
        addAnchor("z9_05_tegel_9", 6166, 100, -1393, 0);
        addAnchor("z9_05_tegel_10", 6168, 100, -1393, 0);
        addAnchor("z9_05_tegel_11", 6171, 100, -1392, 0);
        addAnchor("z9_05_tegel_12", 6172, 100, -1389, 0);
        addAnchor("z9_13_spin", 6075, 100, -1177, 180);
        addAnchor("z9_vuur", 6103, 100, -1163, 180);
        addAnchor("z9_04_appelschot", 5791, 103, -1113, 180);
        addAnchor("z9_04_tukje", 5791, 103, -1122, 0);
        // The four schijf anchors are five apart in x, from 5781 to 5796, on z -1124.
        addAnchor("z9_04_schijf_1", 5781, 103, -1124, 180);
        addAnchor("z9_04_schijf_2", 5786, 103, -1124, 180);
        addAnchor("z9_04_schijf_3", 5791, 103, -1124, 180);
        addAnchor("z9_04_schijf_4", 5796, 103, -1124, 180);
        addAnchor("z9_03_bord", 5757, 102, -1237, 180);
        addAnchor("z9_07_blubs", 5711, 92, -1295, 180);
    }

    /**
     * Private, so no instance is ever made; all state is static.
     */
    private Z9Ankers() {
    }

    /**
     * Each call makes a new four-element array, so no two entries share storage.
     */
    private static void addAnchor(String id, double x, double y, double z, double yaw) {
        ALLE.put(id, new double[] {x, y, z, yaw});
    }
}

/*
 * Holds the fixed (x, z) polylines of zone 9: walkable paths, each with a width, and the centre
 * lines of two ink streams. ALLE gathers every path under a string id, and Z9Wereld walks it at
 * registration to create one spawn path per entry, while Z9Wereld.inkt reads INKTSTROMEN pair by
 * pair to measure the distance to each segment. Consecutive points form straight segments, so the
 * order within each array is the shape of the path. Many paths start or end on or a few blocks
 * from a point of another path, which links them into one network.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Zone 9 (Boek) · de paden en de middellijnen van de inktstromen, als (x, z)-punten.
 */
public final class Z9Wegen {

    /** Een pad: breedte en de (x, z)-punten langs de middellijn. */
    public record Weg(double breedte, int[][] punten) {}

    /**
     * The first point lies one block from LINT's (5961, -1004), so this four-point path branches
     * off the main ribbon.
     */
    private static final Weg BOEKENLEGGER = new Weg(2.0, new int[][] {
            {5961, -1003}, {5967, -999}, {5973, -994}, {5981, -989}});

    /**
     * Starts exactly at LINT's last point (5918, -936) and carries on south-west over 22 points,
     * at width 2.0 instead of LINT's 3.5.
     */
    private static final Weg BOEKWEG = new Weg(2.0, new int[][] {
            {5918, -936}, {5915, -931}, {5910, -924}, {5902, -918}, {5896, -915},
            {5889, -912}, {5881, -909}, {5873, -906}, {5865, -902}, {5858, -898},
            {5851, -893}, {5843, -889}, {5835, -884}, {5828, -879}, {5821, -875},
            {5816, -871}, {5809, -866}, {5804, -858}, {5802, -852}, {5799, -844},
            {5797, -836}, {5796, -834}});

    /**
     * Only three points, so only two long segments; the first is about 52 blocks.
     */
    private static final Weg BOSPAD = new Weg(1.5, new int[][] {
            {5658, -1250}, {5662, -1198}, {5704, -1185}});

    /**
     * The last two points are one block apart, giving a very short closing segment.
     */
    private static final Weg KANTLIJN = new Weg(2.0, new int[][] {
            {5577, -833}, {5581, -837}, {5588, -844}, {5594, -851}, {5600, -856},
            {5605, -861}, {5612, -866}, {5619, -871}, {5626, -875}, {5634, -880},
            {5642, -884}, {5649, -888}, {5656, -892}, {5664, -894}, {5673, -893},
            {5679, -891}, {5687, -890}, {5688, -890}});

    /**
     * Begins at (5743, -884), 55 blocks east of KANTLIJN's end (5688, -890); no point is shared,
     * so these stay two separate paths.
     */
    private static final Weg KANTLIJN_OOST = new Weg(2.0, new int[][] {
            {5743, -884}, {5749, -883}, {5758, -882}, {5767, -881}, {5775, -879},
            {5783, -876}, {5791, -874}, {5800, -871}, {5808, -869}, {5812, -868}});

    /**
     * The widest path at 3.5; its last point (5918, -936) is written twice, giving a zero-length
     * final segment, and is also BOEKWEG's first point.
     */
    private static final Weg LINT = new Weg(3.5, new int[][] {
            {5952, -1492}, {5953, -1487}, {5955, -1480}, {5956, -1471}, {5957, -1460},
            {5957, -1454}, {5957, -1447}, {5957, -1439}, {5956, -1430}, {5956, -1422},
            {5956, -1413}, {5956, -1404}, {5956, -1396}, {5957, -1389}, {5957, -1381},
            {5958, -1373}, {5959, -1365}, {5960, -1357}, {5960, -1349}, {5961, -1341},
            {5961, -1332}, {5961, -1324}, {5960, -1317}, {5960, -1309}, {5959, -1301},
            {5958, -1293}, {5957, -1285}, {5956, -1276}, {5956, -1268}, {5955, -1260},
            {5955, -1252}, {5955, -1244}, {5955, -1236}, {5956, -1228}, {5957, -1220},
            {5958, -1211}, {5959, -1203}, {5959, -1195}, {5960, -1187}, {5961, -1180},
            {5961, -1172}, {5961, -1164}, {5961, -1155}, {5960, -1147}, {5959, -1139},
            {5958, -1131}, {5957, -1123}, {5957, -1115}, {5956, -1107}, {5956, -1100},
            {5956, -1091}, {5956, -1083}, {5957, -1074}, {5958, -1066}, {5958, -1058},
            {5959, -1050}, {5960, -1043}, {5960, -1035}, {5962, -1026}, {5963, -1019},
            {5963, -1012}, {5961, -1004}, {5959, -997}, {5956, -990}, {5952, -982},
            {5948, -975}, {5943, -968}, {5938, -961}, {5932, -953}, {5926, -946},
            {5921, -940}, {5918, -936}, {5918, -936}});

    /**
     * The repeated end (5950, -1509) gives a zero-length last segment and lies about 17 blocks
     * north of LINT's start (5952, -1492).
     */
    private static final Weg NOORDWEG = new Weg(2.0, new int[][] {
            {5865, -1664}, {5867, -1658}, {5870, -1650}, {5874, -1641}, {5876, -1634},
            {5877, -1627}, {5880, -1619}, {5884, -1612}, {5888, -1606}, {5893, -1599},
            {5898, -1592}, {5903, -1584}, {5908, -1577}, {5913, -1571}, {5917, -1564},
            {5923, -1557}, {5929, -1550}, {5934, -1543}, {5939, -1537}, {5943, -1532},
            {5947, -1524}, {5949, -1515}, {5950, -1509}, {5950, -1509}});

    /**
     * Starts two blocks from PAD_REPEL's (6104, -1148); its repeated end (6162, -1194) is two
     * blocks from PAD_OPGANG_O's start (6162, -1192).
     */
    private static final Weg PAD_ALICE = new Weg(1.5, new int[][] {
            {6104, -1150}, {6111, -1155}, {6117, -1161}, {6120, -1168}, {6123, -1177},
            {6127, -1183}, {6136, -1182}, {6144, -1182}, {6152, -1184}, {6157, -1189},
            {6162, -1194}, {6162, -1194}});

    /**
     * The first point (6038, -1370) is within five blocks of PAD_LAARS's (6034, -1371) and (6040,
     * -1366).
     */
    private static final Weg PAD_BALZAAL = new Weg(1.5, new int[][] {
            {6038, -1370}, {6044, -1376}, {6050, -1382}, {6055, -1387}, {6062, -1393},
            {6070, -1398}, {6078, -1400}, {6086, -1402}, {6094, -1400}, {6102, -1400},
            {6109, -1400}, {6115, -1394}, {6121, -1388}, {6127, -1382}, {6132, -1376},
            {6138, -1371}, {6144, -1365}, {6150, -1359}, {6158, -1354}, {6165, -1350},
            {6170, -1346}});

    /**
     * Starts two blocks from PAD_LELIJK's first point (5922, -1190); PAD_GUHBIN and PAD_TOREN also
     * start at x = 5922.
     */
    private static final Weg PAD_BIGGUHS = new Weg(1.5, new int[][] {
            {5922, -1192}, {5915, -1197}, {5909, -1203}, {5904, -1208}, {5898, -1214},
            {5892, -1220}, {5886, -1225}, {5879, -1227}, {5873, -1233}, {5867, -1239},
            {5860, -1239}, {5852, -1238}, {5844, -1240}, {5836, -1240}, {5828, -1237},
            {5822, -1231}, {5816, -1226}, {5810, -1220}, {5802, -1216}, {5794, -1213},
            {5792, -1212}});

    /**
     * Passes (5751, -1331) and (5745, -1308), about three and four blocks from where PAD_LETTER_E
     * (5752, -1334) and PAD_OMA (5744, -1304) start.
     */
    private static final Weg PAD_BLUBS = new Weg(1.5, new int[][] {
            {5810, -1348}, {5805, -1340}, {5798, -1335}, {5790, -1332}, {5782, -1330},
            {5774, -1330}, {5766, -1332}, {5758, -1334}, {5751, -1331}, {5745, -1324},
            {5744, -1316}, {5745, -1308}, {5740, -1302}, {5734, -1296}, {5728, -1290},
            {5720, -1286}, {5714, -1282}});

    /**
     * The repeated final point (5810, -1104) adds a zero-length segment.
     */
    private static final Weg PAD_GUHBIN = new Weg(1.5, new int[][] {
            {5922, -1082}, {5915, -1087}, {5908, -1092}, {5900, -1092}, {5892, -1094},
            {5884, -1094}, {5877, -1094}, {5870, -1100}, {5865, -1106}, {5858, -1108},
            {5850, -1108}, {5842, -1108}, {5834, -1108}, {5826, -1108}, {5818, -1108},
            {5810, -1104}, {5810, -1104}});

    /**
     * Starts at (5958, -1244), three blocks east of LINT's (5955, -1244).
     */
    private static final Weg PAD_GUHEIZER = new Weg(1.5, new int[][] {
            {5958, -1244}, {5966, -1244}, {5974, -1244}, {5982, -1244}, {5990, -1242},
            {5998, -1240}, {6006, -1240}, {6014, -1244}, {6022, -1244}, {6030, -1244},
            {6038, -1244}, {6046, -1240}, {6050, -1236}});

    /**
     * Ends at (6058, -1106), about 22.55 blocks from the ink pool centre (6080.5, -1107.5) in
     * Z9Wereld, just outside its 22-block radius.
     */
    private static final Weg PAD_INKTPOT = new Weg(1.5, new int[][] {
            {6058, -1120}, {6058, -1111}, {6058, -1106}});

    /**
     * Starts at (6106, -1138), two blocks from PAD_REPEL's (6106, -1140).
     */
    private static final Weg PAD_KIKKER = new Weg(1.5, new int[][] {
            {6106, -1138}, {6114, -1133}, {6120, -1128}, {6128, -1128}, {6136, -1126},
            {6142, -1120}, {6148, -1114}, {6154, -1108}, {6160, -1103}, {6168, -1101},
            {6176, -1100}, {6180, -1096}});

    /**
     * The first eight points share z = -1374, a straight run east from near LINT's (5957, -1373).
     */
    private static final Weg PAD_LAARS = new Weg(1.5, new int[][] {
            {5962, -1374}, {5970, -1374}, {5978, -1374}, {5986, -1374}, {5994, -1374},
            {6002, -1374}, {6010, -1374}, {6018, -1374}, {6026, -1375}, {6034, -1371},
            {6040, -1366}, {6046, -1360}, {6052, -1354}, {6057, -1349}, {6063, -1343},
            {6070, -1337}, {6078, -1335}, {6086, -1333}, {6088, -1330}});

    /**
     * The last two points are one block apart.
     */
    private static final Weg PAD_LELIJK = new Weg(1.5, new int[][] {
            {5922, -1190}, {5923, -1182}, {5919, -1174}, {5918, -1174}});

    /**
     * Heads north, toward lower z, from near PAD_BLUBS to (5742, -1410).
     */
    private static final Weg PAD_LETTER_E = new Weg(1.5, new int[][] {
            {5752, -1334}, {5753, -1342}, {5751, -1350}, {5751, -1358}, {5749, -1366},
            {5750, -1374}, {5750, -1382}, {5750, -1390}, {5750, -1398}, {5745, -1405},
            {5742, -1410}});

    /**
     * Ends at (5706, -1182), about four blocks from BOSPAD's end (5704, -1185).
     */
    private static final Weg PAD_OMA = new Weg(1.5, new int[][] {
            {5744, -1304}, {5743, -1296}, {5738, -1288}, {5738, -1280}, {5738, -1272},
            {5738, -1264}, {5738, -1256}, {5738, -1248}, {5738, -1240}, {5737, -1232},
            {5738, -1224}, {5741, -1216}, {5740, -1208}, {5735, -1201}, {5730, -1196},
            {5723, -1190}, {5716, -1186}, {5708, -1186}, {5706, -1182}});

    /**
     * Climbs from near PAD_ALICE's end, turning south toward lower z down to (6222, -1254).
     */
    private static final Weg PAD_OPGANG_O = new Weg(1.5, new int[][] {
            {6162, -1192}, {6170, -1191}, {6178, -1193}, {6186, -1193}, {6193, -1198},
            {6199, -1204}, {6204, -1210}, {6209, -1218}, {6213, -1226}, {6215, -1234},
            {6216, -1242}, {6217, -1249}, {6222, -1254}});

    /**
     * Begins at (5960, -1120), about four blocks from LINT's (5958, -1123), and mostly keeps z =
     * -1120 before looping back.
     */
    private static final Weg PAD_REPEL = new Weg(1.5, new int[][] {
            {5960, -1120}, {5968, -1120}, {5976, -1120}, {5984, -1120}, {5992, -1120},
            {6000, -1120}, {6008, -1120}, {6016, -1121}, {6024, -1120}, {6032, -1120},
            {6040, -1120}, {6048, -1120}, {6056, -1120}, {6064, -1121}, {6072, -1126},
            {6080, -1128}, {6088, -1127}, {6096, -1128}, {6101, -1134}, {6106, -1140},
            {6104, -1148}, {6096, -1153}, {6088, -1152}, {6086, -1150}});

    /**
     * Ends at (5784, -1332), about three blocks from PAD_BLUBS's (5782, -1330).
     */
    private static final Weg PAD_TOREN = new Weg(1.5, new int[][] {
            {5922, -1320}, {5915, -1325}, {5908, -1330}, {5900, -1330}, {5893, -1334},
            {5888, -1340}, {5882, -1345}, {5874, -1344}, {5866, -1344}, {5858, -1344},
            {5850, -1346}, {5842, -1346}, {5834, -1345}, {5826, -1344}, {5818, -1346},
            {5810, -1349}, {5802, -1346}, {5796, -1340}, {5788, -1336}, {5784, -1332}});

    /** Alle paden op id, in vaste volgorde; Z9Wereld registreert elk als spawnpad {@code "z9:" + id}. */
    public static final Map<String, Weg> ALLE = alle();

    /** Middellijnen van de inktstromen, als (x, z)-punten. */
    public static final int[][][] INKTSTROMEN = {
            { {6066, -1106}, {6060, -1104}, {6054, -1104}, {6048, -1103}, {6042, -1098}, {6036, -1096},
              {6030, -1092}, {6024, -1088}, {6018, -1086}, {6012, -1083}, {6006, -1082}, {6000, -1082},
              {5994, -1082}, {5988, -1082}, {5982, -1082}, {5976, -1082}, {5970, -1082}, {5964, -1082},
              {5960, -1082} },
            { {6092, -1112}, {6098, -1116}, {6104, -1117}, {6110, -1119}, {6116, -1124}, {6122, -1130},
              {6128, -1136}, {6134, -1142}, {6140, -1148}, {6144, -1154}, {6150, -1160}, {6156, -1166},
              {6157, -1172}, {6158, -1178}, {6164, -1182}, {6170, -1182}, {6176, -1182}, {6182, -1182},
              {6188, -1182}, {6194, -1181}, {6200, -1180}, {6206, -1180}, {6212, -1180}, {6218, -1180},
              {6221, -1180} },
    };

    /**
     * Holds only static data, so it has no instances.
     */
    private Z9Wegen() {}

    /**
     * Runs during static initialisation; ALLE is declared after the Weg constants, and moving it
     * above them would fill the map with nulls.
     */
    private static Map<String, Weg> alle() {
        // LinkedHashMap keeps the order of the put calls, so spawn paths are registered in this
        // order; a repeated key would replace the earlier path.
        Map<String, Weg> wegen = new LinkedHashMap<>();
        wegen.put("boekenlegger", BOEKENLEGGER);
        wegen.put("boekweg", BOEKWEG);
        wegen.put("bospad", BOSPAD);
        wegen.put("kantlijn", KANTLIJN);
        wegen.put("kantlijn_oost", KANTLIJN_OOST);
        wegen.put("lint", LINT);
        wegen.put("noordweg", NOORDWEG);
        wegen.put("pad_alice", PAD_ALICE);
        wegen.put("pad_balzaal", PAD_BALZAAL);
        wegen.put("pad_bigguhs", PAD_BIGGUHS);
        wegen.put("pad_blubs", PAD_BLUBS);
        wegen.put("pad_guhbin", PAD_GUHBIN);
        wegen.put("pad_guheizer", PAD_GUHEIZER);
        wegen.put("pad_inktpot", PAD_INKTPOT);
        wegen.put("pad_kikker", PAD_KIKKER);
        wegen.put("pad_laars", PAD_LAARS);
        wegen.put("pad_lelijk", PAD_LELIJK);
        wegen.put("pad_letter_e", PAD_LETTER_E);
        wegen.put("pad_oma", PAD_OMA);
        wegen.put("pad_opgang_o", PAD_OPGANG_O);
        wegen.put("pad_repel", PAD_REPEL);
        wegen.put("pad_toren", PAD_TOREN);
        // The wrapper makes any later put on ALLE throw.
        return Collections.unmodifiableMap(wegen);
    }
}

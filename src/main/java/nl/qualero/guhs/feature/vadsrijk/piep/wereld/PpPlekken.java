/*
 * Holds the village's fixed world positions as constants: ALLE maps each string place key to a
 * BlockPos, the lists PICKNICK, INGANGEN, GEHEIMEN and ANKERS name subsets of those keys, and plek
 * turns one key into its position. Everything is built once during class initialization with
 * Map.ofEntries and List.of, so the collections are unmodifiable, and a repeated key in ALLE makes
 * initialization fail with an IllegalArgumentException instead of overwriting silently. The lists
 * are written out by hand, not derived from the map, so a key added to a list must also be added
 * to ALLE, or plek returns null for it. ANKERS keeps plain string order, so pp_anker_beek_10 comes
 * before pp_anker_beek_2.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wereld;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Vaste plekken van het piepdorp: plek-sleutels met hun wereldcoördinaten.
 */
public final class PpPlekken {

    /**
     * Blocks instantiation, since the class carries only static constants and a static lookup;
     * because the class is also final, it can neither be created nor subclassed from outside.
     */
    private PpPlekken() {}

    /** Het centrum van het dorp. */
    public static final int MIDDEN_X = 4950;
    /**
     * The centre is given only as X and Z, with no height, and is kept apart from ALLE, so plek
     * can never return it. Measured from it, pp_wensboom at (4950, -1373) is 0 blocks off in X and
     * 7 in Z, pp_ingang_west at X 4670 is 280 blocks toward negative X, pp_ingang_zuid at Z -1122
     * is 258 blocks toward positive Z, and pp_ingang_noordoost at (5080, -1580) is +130 in X and
     * -200 in Z. Changing these two values moves no entry in ALLE, because every position there is
     * absolute.
     */
    public static final int MIDDEN_Z = -1380;

    /** Alle plek-sleutels → positie. */
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
            Map.entry("pp_anker_beek_1", new BlockPos(4930, 69, -1585)),
            Map.entry("pp_anker_beek_10", new BlockPos(4730, 63, -1410)),
            Map.entry("pp_anker_beek_11", new BlockPos(4810, 63, -1392)),
            Map.entry("pp_anker_beek_2", new BlockPos(4934, 66, -1520)),
            Map.entry("pp_anker_beek_3", new BlockPos(5090, 69, -1550)),
            Map.entry("pp_anker_beek_4", new BlockPos(5022, 64, -1482)),
            Map.entry("pp_anker_beek_5", new BlockPos(5156, 68, -1348)),
            Map.entry("pp_anker_beek_6", new BlockPos(5072, 65, -1346)),
            Map.entry("pp_anker_beek_7", new BlockPos(4800, 70, -1204)),
            Map.entry("pp_anker_beek_8", new BlockPos(4860, 65, -1278)),
            Map.entry("pp_anker_beek_9", new BlockPos(4706, 67, -1454)),
            Map.entry("pp_anker_bloesemval", new BlockPos(5148, 74, -1595)),
            Map.entry("pp_anker_fluisterval", new BlockPos(4672, 74, -1473)),
            Map.entry("pp_anker_heuvelval", new BlockPos(4758, 74, -1161)),
            Map.entry("pp_anker_kaasketel", new BlockPos(4808, 66, -1403)),
            Map.entry("pp_anker_molen", new BlockPos(4808, 82, -1405)),
            Map.entry("pp_anker_molentje_1", new BlockPos(4932, 76, -1530)),
            Map.entry("pp_anker_molentje_2", new BlockPos(5068, 77, -1524)),
            Map.entry("pp_anker_molentje_3", new BlockPos(4834, 78, -1236)),
            Map.entry("pp_anker_molentje_4", new BlockPos(5132, 77, -1334)),
            Map.entry("pp_anker_oostval", new BlockPos(5235, 74, -1347)),
            Map.entry("pp_anker_plonsje", new BlockPos(4904, 62, -1350)),
            Map.entry("pp_anker_regenboog", new BlockPos(4931, 74, -1630)),
            Map.entry("pp_anker_sluierval", new BlockPos(4930, 74, -1638)),
            Map.entry("pp_anker_vis_1", new BlockPos(5012, 62, -1350)),
            Map.entry("pp_anker_vis_2", new BlockPos(4994, 62, -1356)),
            Map.entry("pp_anker_vis_3", new BlockPos(4890, 62, -1360)),
            Map.entry("pp_anker_vis_4", new BlockPos(4946, 62, -1322)),
            Map.entry("pp_anker_vis_5", new BlockPos(4980, 62, -1438)),
            Map.entry("pp_anker_vis_6", new BlockPos(4898, 62, -1400)),
            Map.entry("pp_badhuis", new BlockPos(5040, 65, -1323)),
            Map.entry("pp_badhuis_bad", new BlockPos(5040, 65, -1319)),
            Map.entry("pp_bellendraaknest", new BlockPos(4920, 68, -1589)),
            Map.entry("pp_bijenkorf_1", new BlockPos(5054, 66, -1530)),
            Map.entry("pp_bijenkorf_2", new BlockPos(5068, 68, -1552)),
            Map.entry("pp_bijenkorf_3", new BlockPos(4922, 68, -1210)),
            Map.entry("pp_bloemenvelden", new BlockPos(4924, 68, -1174)),
            Map.entry("pp_blub_oever", new BlockPos(5045, 64, -1406)),
            Map.entry("pp_boomgaard", new BlockPos(5062, 67, -1542)),
            Map.entry("pp_bubbelkoepel_1_binnen", new BlockPos(5030, 65, -1448)),
            Map.entry("pp_bubbelkoepel_2_binnen", new BlockPos(5055, 65, -1432)),
            Map.entry("pp_bubbelkoepel_3_binnen", new BlockPos(5036, 65, -1414)),
            Map.entry("pp_bubbelkoepel_4_binnen", new BlockPos(5062, 65, -1412)),
            Map.entry("pp_bubbelkoepel_5_binnen", new BlockPos(5030, 65, -1388)),
            Map.entry("pp_fruit_1", new BlockPos(5046, 66, -1530)),
            Map.entry("pp_fruit_2", new BlockPos(5074, 68, -1532)),
            Map.entry("pp_fruit_3", new BlockPos(5062, 67, -1514)),
            Map.entry("pp_fruit_4", new BlockPos(5040, 67, -1546)),
            Map.entry("pp_fruit_5", new BlockPos(5080, 67, -1520)),
            Map.entry("pp_hangmat_1", new BlockPos(5065, 66, -1257)),
            Map.entry("pp_hangmat_2", new BlockPos(5093, 66, -1251)),
            Map.entry("pp_ingang_noordoost", new BlockPos(5080, 73, -1580)),
            Map.entry("pp_ingang_west", new BlockPos(4670, 65, -1399)),
            Map.entry("pp_ingang_zuid", new BlockPos(4951, 70, -1122)),
            Map.entry("pp_kaasmarkt", new BlockPos(4794, 66, -1432)),
            Map.entry("pp_koor_1", new BlockPos(5093, 67, -1404)),
            Map.entry("pp_koor_2", new BlockPos(5092, 67, -1402)),
            Map.entry("pp_koor_3", new BlockPos(5092, 67, -1398)),
            Map.entry("pp_koor_4", new BlockPos(5093, 67, -1396)),
            Map.entry("pp_koor_5", new BlockPos(5096, 67, -1400)),
            Map.entry("pp_kraamkamer", new BlockPos(4912, 65, -1243)),
            Map.entry("pp_kraamkamer_binnen", new BlockPos(4912, 65, -1252)),
            Map.entry("pp_kraamkamer_speelweide", new BlockPos(4912, 65, -1234)),
            Map.entry("pp_lelie_eilandje", new BlockPos(4986, 64, -1366)),
            Map.entry("pp_molen", new BlockPos(4808, 66, -1413)),
            Map.entry("pp_molen_binnen", new BlockPos(4808, 66, -1407)),
            Map.entry("pp_muisjesplein", new BlockPos(4800, 66, -1426)),
            Map.entry("pp_npc_badmeester", new BlockPos(5030, 65, -1320)),
            Map.entry("pp_npc_bloemen", new BlockPos(4920, 69, -1208)),
            Map.entry("pp_npc_boomgaard", new BlockPos(5054, 66, -1538)),
            Map.entry("pp_npc_bubbelkoepel_1", new BlockPos(5038, 65, -1448)),
            Map.entry("pp_npc_bubbelkoepel_2", new BlockPos(5047, 65, -1432)),
            Map.entry("pp_npc_bubbelkoepel_3", new BlockPos(5045, 65, -1414)),
            Map.entry("pp_npc_bubbelkoepel_4", new BlockPos(5055, 65, -1412)),
            Map.entry("pp_npc_bubbelkoepel_5", new BlockPos(5037, 65, -1388)),
            Map.entry("pp_npc_burgemuis", new BlockPos(4803, 66, -1450)),
            Map.entry("pp_npc_dirigent", new BlockPos(5083, 66, -1404)),
            Map.entry("pp_npc_ingang_noordoost", new BlockPos(5074, 69, -1570)),
            Map.entry("pp_npc_ingang_west", new BlockPos(4676, 67, -1394)),
            Map.entry("pp_npc_ingang_zuid", new BlockPos(4956, 70, -1128)),
            Map.entry("pp_npc_kaaskraam_1", new BlockPos(4784, 66, -1425)),
            Map.entry("pp_npc_kaaskraam_2", new BlockPos(4785, 66, -1440)),
            Map.entry("pp_npc_kaaskraam_3", new BlockPos(4816, 66, -1425)),
            Map.entry("pp_npc_kaaskraam_4", new BlockPos(4815, 66, -1440)),
            Map.entry("pp_npc_kopje_1", new BlockPos(4820, 67, -1516)),
            Map.entry("pp_npc_kopje_2", new BlockPos(4780, 69, -1500)),
            Map.entry("pp_npc_kopje_3", new BlockPos(4764, 71, -1574)),
            Map.entry("pp_npc_kopje_4", new BlockPos(4818, 68, -1564)),
            Map.entry("pp_npc_kopje_5", new BlockPos(4742, 70, -1536)),
            Map.entry("pp_npc_kraamzuster", new BlockPos(4908, 65, -1241)),
            Map.entry("pp_npc_molenaar", new BlockPos(4805, 66, -1414)),
            Map.entry("pp_npc_oma_binnen", new BlockPos(4800, 69, -1504)),
            Map.entry("pp_npc_oma_piep", new BlockPos(4802, 69, -1513)),
            Map.entry("pp_npc_paddenstoel", new BlockPos(4890, 68, -1566)),
            Map.entry("pp_npc_raad_binnen", new BlockPos(4800, 67, -1459)),
            Map.entry("pp_npc_rondje_1", new BlockPos(4860, 65, -1376)),
            Map.entry("pp_npc_rondje_2", new BlockPos(4960, 64, -1288)),
            Map.entry("pp_npc_rondje_3", new BlockPos(4980, 65, -1474)),
            Map.entry("pp_npc_schelp_1", new BlockPos(5046, 65, -1346)),
            Map.entry("pp_npc_schelp_2", new BlockPos(5055, 66, -1326)),
            Map.entry("pp_npc_schelp_3", new BlockPos(5012, 65, -1313)),
            Map.entry("pp_npc_theepot_2", new BlockPos(4776, 68, -1518)),
            Map.entry("pp_npc_theepot_3", new BlockPos(4807, 69, -1540)),
            Map.entry("pp_npc_theepot_4", new BlockPos(4766, 70, -1552)),
            Map.entry("pp_npc_theepot_5", new BlockPos(4790, 70, -1564)),
            Map.entry("pp_npc_theepot_6", new BlockPos(4747, 69, -1510)),
            Map.entry("pp_npc_vakantie_1", new BlockPos(5076, 66, -1250)),
            Map.entry("pp_npc_vakantie_2", new BlockPos(5086, 66, -1248)),
            Map.entry("pp_npc_visser", new BlockPos(5012, 64, -1358)),
            Map.entry("pp_npc_weide", new BlockPos(5148, 69, -1276)),
            Map.entry("pp_npc_wensboom", new BlockPos(4943, 66, -1375)),
            Map.entry("pp_npc_wortel_1", new BlockPos(4784, 69, -1549)),
            Map.entry("pp_npc_wortel_2", new BlockPos(4802, 69, -1547)),
            Map.entry("pp_npc_wortel_3", new BlockPos(4755, 70, -1532)),
            Map.entry("pp_npc_wortel_4", new BlockPos(4800, 67, -1283)),
            Map.entry("pp_npc_wortel_5", new BlockPos(4779, 70, -1256)),
            Map.entry("pp_npc_wortel_6", new BlockPos(4822, 68, -1235)),
            Map.entry("pp_npc_wortel_7", new BlockPos(4759, 74, -1238)),
            Map.entry("pp_npc_wortel_8", new BlockPos(4835, 65, -1298)),
            Map.entry("pp_npc_wortel_9", new BlockPos(4790, 69, -1221)),
            Map.entry("pp_paddenstoelen", new BlockPos(4896, 68, -1572)),
            Map.entry("pp_picknick_1", new BlockPos(4688, 69, -1374)),
            Map.entry("pp_picknick_2", new BlockPos(4814, 66, -1448)),
            Map.entry("pp_picknick_3", new BlockPos(4959, 64, -1367)),
            Map.entry("pp_picknick_4", new BlockPos(4784, 68, -1519)),
            Map.entry("pp_picknick_5", new BlockPos(5046, 69, -1556)),
            Map.entry("pp_picknick_6", new BlockPos(5022, 64, -1336)),
            Map.entry("pp_picknick_7", new BlockPos(4966, 69, -1140)),
            Map.entry("pp_picknick_8", new BlockPos(4782, 70, -1274)),
            Map.entry("pp_plonsjesrots", new BlockPos(4920, 65, -1346)),
            Map.entry("pp_pluk_1", new BlockPos(4906, 69, -1210)),
            Map.entry("pp_pluk_2", new BlockPos(4890, 69, -1194)),
            Map.entry("pp_pluk_3", new BlockPos(4900, 69, -1180)),
            Map.entry("pp_pluk_4", new BlockPos(4874, 69, -1166)),
            Map.entry("pp_pluk_5", new BlockPos(4880, 69, -1154)),
            Map.entry("pp_pluk_6", new BlockPos(5150, 69, -1260)),
            Map.entry("pp_pluk_7", new BlockPos(5136, 69, -1288)),
            Map.entry("pp_pluk_8", new BlockPos(4854, 67, -1230)),
            Map.entry("pp_raadhuisje", new BlockPos(4800, 66, -1450)),
            Map.entry("pp_sluierval_grotje", new BlockPos(4929, 74, -1647)),
            Map.entry("pp_theekopjeseiland", new BlockPos(4916, 64, -1405)),
            Map.entry("pp_theetuin", new BlockPos(4714, 71, -1497)),
            Map.entry("pp_theewijkje", new BlockPos(4782, 68, -1526)),
            Map.entry("pp_vakantiehoekje", new BlockPos(5080, 66, -1262)),
            Map.entry("pp_waterlelie_1", new BlockPos(5006, 63, -1382)),
            Map.entry("pp_waterlelie_2", new BlockPos(5000, 63, -1399)),
            Map.entry("pp_waterlelie_3", new BlockPos(4988, 63, -1412)),
            Map.entry("pp_waterlelie_4", new BlockPos(4976, 63, -1428)),
            Map.entry("pp_waterlelie_5", new BlockPos(5008, 63, -1416)),
            Map.entry("pp_wensboom", new BlockPos(4950, 66, -1373)),
            Map.entry("pp_wezen_bellendraak", new BlockPos(4910, 68, -1586)),
            Map.entry("pp_wezen_eenhoorn", new BlockPos(4850, 69, -1180)),
            Map.entry("pp_wezen_glimfee", new BlockPos(4954, 65, -1370)),
            Map.entry("pp_wezen_konijn", new BlockPos(4830, 68, -1260)),
            Map.entry("pp_wezen_wolkenschaap", new BlockPos(5166, 69, -1262)),
            Map.entry("pp_wolkenweide", new BlockPos(5156, 69, -1272)),
            Map.entry("pp_wortelholletjes", new BlockPos(4810, 67, -1268)),
            Map.entry("pp_zangkom", new BlockPos(5086, 66, -1400)),
            Map.entry("pp_zangkom_podium", new BlockPos(5094, 67, -1400)),
            Map.entry("pp_zangkom_zitje_1", new BlockPos(5080, 68, -1410)),
            Map.entry("pp_zangkom_zitje_2", new BlockPos(5080, 68, -1390)));

    /** De picknickplekken. */
    public static final List<String> PICKNICK = List.of(
            "pp_picknick_1", "pp_picknick_2", "pp_picknick_3", "pp_picknick_4",
            "pp_picknick_5", "pp_picknick_6", "pp_picknick_7", "pp_picknick_8");

    /** De drie dorpsingangen. */
    public static final List<String> INGANGEN =
            List.of("pp_ingang_noordoost", "pp_ingang_west", "pp_ingang_zuid");

    /** De drie geheime plekjes. */
    public static final List<String> GEHEIMEN =
            List.of("pp_bellendraaknest", "pp_sluierval_grotje", "pp_theetuin");

    /** Alle ankerplekken. */
    public static final List<String> ANKERS = List.of(
            "pp_anker_beek_1", "pp_anker_beek_10", "pp_anker_beek_11", "pp_anker_beek_2",
            "pp_anker_beek_3", "pp_anker_beek_4", "pp_anker_beek_5", "pp_anker_beek_6",
            "pp_anker_beek_7", "pp_anker_beek_8", "pp_anker_beek_9", "pp_anker_bloesemval",
            "pp_anker_fluisterval", "pp_anker_heuvelval", "pp_anker_kaasketel", "pp_anker_molen",
            "pp_anker_molentje_1", "pp_anker_molentje_2", "pp_anker_molentje_3", "pp_anker_molentje_4",
            "pp_anker_oostval", "pp_anker_plonsje", "pp_anker_regenboog", "pp_anker_sluierval",
            "pp_anker_vis_1", "pp_anker_vis_2", "pp_anker_vis_3", "pp_anker_vis_4",
            "pp_anker_vis_5", "pp_anker_vis_6");

    /** Positie van een plek-sleutel, of null als de sleutel onbekend is. */
    @Nullable
    public static BlockPos plek(String id) {
        // Plain lookup in the immutable map, with no fallback or default: an unknown or misspelled
        // key gives null, so callers must check the result. Every key in PICKNICK, INGANGEN,
        // GEHEIMEN and ANKERS is present in ALLE, so for example plek("pp_theetuin") yields (4714,
        // 71, -1497) and plek("pp_anker_vis_3") yields (4890, 62, -1360). The map does not allow
        // null keys, and Map.get may throw NullPointerException for one, so a null id is not a way
        // to get null back. The returned BlockPos is the same object stored in ALLE.
        return ALLE.get(id);
    }
}

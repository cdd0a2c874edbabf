/*
 * Holds the fixed world coordinates of Zone 2 as static, immutable tables for other code to read.
 * They cover zone and tile bounds, path polylines, dock and gondola anchors, named regions, a
 * door, lookouts, campfires, mob level zones and one string-keyed map of named spots. Everything
 * is built once when the class initialises, through List.of and Map.ofEntries, so a null element
 * or a repeated map key makes initialisation throw. Each path is a list of {x, z} pairs with no
 * height, and paths join by repeating a point of another path: {832,-1026} is the fourth point of
 * the first path and the first point of the second. Several tables repeat positions held elsewhere
 * in the class, so a moved spot has to be edited in every place it appears.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wereld;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/** Alle bouwcoördinaten van Zone 2. */
public final class Z2WereldPlekken {

    /**
     * The class only carries static tables and one static lookup, so no instance is ever needed;
     * the private constructor, together with final on the class, means no code outside it can
     * create or subclass one.
     */
    private Z2WereldPlekken() {}

    /**
     * Tile index bounds of the zone: X from 6 to 15 and Z from -23 to -13, with each low value
     * below its high value. Nothing in this class reads them. No conversion between these indices
     * and the block coordinates used everywhere else in the class is defined here, so check their
     * users before relating one set to the other.
     */
    public static final int TEGEL_X0 = 6, TEGEL_X1 = 15, TEGEL_Z0 = -23, TEGEL_Z1 = -13;
    /**
     * Block bounds of the zone: X spans 500 blocks from 454 to 954 and Z spans 575 blocks from
     * -1431 to -856. The mob zones below reach exactly these edges. mob_meer_oever and
     * mob_meer_noord start at X 454, mob_galm_voet and mob_galm_top end at X 954, mob_galm_voet
     * ends at Z -856 and mob_kloof_noord starts at Z -1431. Those literals are written separately,
     * so moving a bound here does not move them. The regions in GEBIEDEN go past these bounds:
     * z2_splinterkloof runs from 444 to 964 in X, and z2_ring runs from 404 to 1004 in X and from
     * -1476 to -806 in Z.
     */
    public static final int ZONE_MIN_X = 454, ZONE_MIN_Z = -1431, ZONE_MAX_X = 954, ZONE_MAX_Z = -856;
    /**
     * Two offsets kept beside the bounds; nothing in this class reads them. BURCHT_DX has the same
     * value as the X coordinate shared by many castle spots in ALLE. Those spots include
     * burcht_voorhal, arena_spiegelzucht, the poort_* gates and the third position of the
     * spiegelburcht door in DEUREN. That match is only numeric, and this class does not show how
     * BURCHT_DZ relates to any position. Keep both values in step with the code that uses them.
     */
    public static final int BURCHT_DX = 854, BURCHT_DZ = 1566;

    // === PADEN ================================================================
    public static final List<int[][]> PADEN = List.of(
        new int[][]{{764,-1056},{804,-1056},{814,-1054},{832,-1026},{848,-976}},
        new int[][]{{832,-1026},{836,-956},{846,-918},{894,-902}},
        new int[][]{{814,-1054},{854,-1074},{902,-1074},{890,-1122}},
        new int[][]{{644,-1056},{604,-1056},{602,-1026},{604,-986},{554,-956},{528,-948}},
        new int[][]{{528,-948},{482,-962},{468,-998}},
        new int[][]{{604,-1056},{600,-1092},{576,-1114}},
        new int[][]{{576,-1114},{538,-1130},{499,-1146}},
        new int[][]{{704,-1116},{704,-1150},{678,-1154},{660,-1164},{684,-1172},{704,-1170}},
        new int[][]{{684,-1172},{664,-1170},{608,-1168},{554,-1170},{514,-1172}},
        new int[][]{{704,-1170},{754,-1170},{800,-1170}},
        new int[][]{{828,-1170},{854,-1174}},
        new int[][]{{499,-1146},{508,-1168}},
        new int[][]{{514,-1230},{544,-1256},{568,-1260},{594,-1232},{644,-1256},{674,-1238},{744,-1234},{804,-1238},{842,-1234}},
        new int[][]{{544,-1256},{534,-1286}},
        new int[][]{{644,-1256},{632,-1306},{626,-1340}},
        new int[][]{{894,-902},{914,-884},{930,-866}}
    );

    // === DOK EN GONDEL =========================================================
    public static final BlockPos DOK_LANDING = new BlockPos(704, 91, -900);
    /**
     * Dock bell, at the same height as DOK_LANDING and 4 blocks east and 12 blocks south of it:
     * 704+4 gives 708, and -900+12 gives -888. ALLE repeats this position under dok_bel and
     * DOK_LANDING under dok_landing as separate BlockPos values. Code reading the constant and
     * code calling plek with the key therefore agree only while both copies are edited together.
     * Both spots lie inside the z2_kandijkom_dok region, which runs from 664 to 744 in X and from
     * -973 to -856 in Z.
     */
    public static final BlockPos DOK_BEL = new BlockPos(708, 91, -888);
    /**
     * Valley station of the gondola, inside the z2_kandijkom region (X 620 to 788, Z -1160 to
     * -974). Together with GONDEL_BERG it fixes the run of the ride: 152 blocks along X (734 to
     * 886), 27 toward lower Z (-1105 to -1132) and 50 upward (Y 101 to 151). The entry gondel_dal
     * in ALLE repeats these coordinates. npc_gondel stands two blocks west, at X 732, on the same
     * height and one block further south.
     */
    public static final BlockPos GONDEL_DAL = new BlockPos(734, 101, -1105);
    /**
     * Mountain station, inside the z2_galmhellingen region (X 789 to 964, Z -1160 to -856); ALLE
     * holds the same coordinates under gondel_berg. Its button and cable point sit at the same
     * offsets from it as the valley ones do from GONDEL_DAL. Moving this station therefore means
     * moving GONDEL_BERG_KNOP, KABEL_BERG and their map entries by the same amount.
     * npcplek.z2_gondel_boven stands two blocks west, at X 884, mirroring npc_gondel at the valley
     * end.
     */
    public static final BlockPos GONDEL_BERG = new BlockPos(886, 151, -1132);
    /**
     * Button beside the valley station: GONDEL_DAL shifted by 3 in X and 1 in Z at the same
     * height, so 734+3 gives 737 and -1105+1 gives -1104. The mountain button uses the same offset
     * from GONDEL_BERG. ALLE repeats this position under gondel_dal_knop.
     */
    public static final BlockPos GONDEL_DAL_KNOP = new BlockPos(737, 101, -1104);
    /**
     * Button at the mountain station, placed by the same rule as the valley button: 886+3 gives
     * 889 and -1132+1 gives -1131, at Y 151. ALLE stores it as gondel_berg_knop, a separate copy
     * that has to follow any change made here.
     */
    public static final BlockPos GONDEL_BERG_KNOP = new BlockPos(889, 151, -1131);
    /**
     * Cable point over the valley station: GONDEL_DAL raised 8 blocks and moved 2 toward lower Z,
     * so Y 101+8 gives 109 and Z -1105-2 gives -1107, with X unchanged at 734. ALLE holds this
     * position twice, under gondel_dal_kabel and under gondel_kabel_dal, so both keys return these
     * coordinates and both must be edited with it.
     */
    public static final BlockPos KABEL_DAL = new BlockPos(734, 109, -1107);
    /**
     * Cable point over the mountain station, with the same +8 in Y and -2 in Z: 151+8 gives 159
     * and -1132-2 gives -1134. Between KABEL_DAL and this point the cable spans the same 152
     * blocks in X, 27 in Z and 50 in Y as the two stations, so it runs parallel to the line
     * between them. ALLE stores it under both gondel_berg_kabel and gondel_kabel_berg.
     */
    public static final BlockPos KABEL_BERG = new BlockPos(886, 159, -1134);

    // === GEBIEDEN ==============================================================
    public static final List<Gebieden.Gebied> GEBIEDEN = List.of(
        new Gebieden.Gebied("z2_spiegelburcht", 814, -1431, 894, -1274, 28, 30, false),
        new Gebieden.Gebied("z2_kandijkom_dok", 664, -973, 744, -856, 20, 30, true),
        new Gebieden.Gebied("z2_kandijkom", 620, -1160, 788, -974, 20, 30, true),
        new Gebieden.Gebied("z2_splinterkloof", 444, -1431, 964, -1161, 26, 29, false),
        new Gebieden.Gebied("z2_galmhellingen", 789, -1160, 964, -856, 20, 23, false),
        new Gebieden.Gebied("z2_knuffelmeer", 444, -1160, 619, -856, 23, 26, false),
        new Gebieden.Gebied("z2_ring", 404, -1476, 1004, -806, 20, 30, false));

    // === DEUREN ================================================================
    public static final List<WereldPlekken.Deur> DEUREN = List.of(
        new WereldPlekken.Deur("spiegelburcht", new BlockPos(851, 176, -1290), new BlockPos(857, 184, -1290), new BlockPos(854, 176, -1285), 8, true));

    // === UITKIJKEN =============================================
    public static final List<WereldPlekken.Uitkijk> UITKIJKEN = List.of(
        new WereldPlekken.Uitkijk("galmtop", new BlockPos(928, 195, -1106)),
        new WereldPlekken.Uitkijk("meerkijk", new BlockPos(468, 142, -936)),
        new WereldPlekken.Uitkijk("kloofkijk", new BlockPos(616, 170, -1356))
    );

    // === KAMPVUREN =============================================================
    public static final List<BlockPos> KAMPVUREN = List.of(
        new BlockPos(814, 100, -1046), new BlockPos(846, 103, -918),
        new BlockPos(912, 144, -1084), new BlockPos(936, 125, -952),
        new BlockPos(695, 92, -918),   new BlockPos(604, 100, -986),
        new BlockPos(468, 103, -998),  new BlockPos(576, 106, -1114),
        new BlockPos(528, 92, -948),   new BlockPos(866, 160, -1246),
        new BlockPos(508, 114, -1168), new BlockPos(832, 123, -1164),
        new BlockPos(712, 115, -1160), new BlockPos(608, 65, -1202),
        new BlockPos(568, 131, -1260));

    // === MOBZONES ==============================================================
    public record Zone(String id, int minX, int minZ, int maxX, int maxZ, int minLevel, int maxLevel) {}
    /**
     * Each Zone is a rectangle given by its X and Z bounds, with a level range from minLevel to
     * maxLevel. Neighbouring rectangles meet one block apart rather than sharing a coordinate. For
     * example, mob_galm_top ends at Z -1057 and mob_galm_voet starts at -1056. The three kloof
     * bands step the same way: mob_kloof_zuid runs from -1161 to -1184, mob_kloof_bodem from -1185
     * to -1221 and mob_kloof_noord from -1222 to -1431. Levels climb from 20 to 21 at
     * mob_galm_voet up to 28 to 30 at mob_burcht. mob_burcht lies inside the z2_spiegelburcht
     * region, whose minimum X of 814 is one past mob_kloof_noord's maximum of 813.
     */
    public static final List<Zone> MOBZONES = List.of(
        new Zone("mob_galm_voet", 790, -1056, 954, -856, 20, 21),
        new Zone("mob_galm_top", 790, -1160, 954, -1057, 22, 23),
        new Zone("mob_meer_oever", 454, -986, 618, -856, 23, 24),
        new Zone("mob_meer_ijs", 478, -1104, 586, -987, 24, 25),
        new Zone("mob_meer_noord", 454, -1160, 618, -1105, 25, 26),
        new Zone("mob_kloof_zuid", 468, -1184, 940, -1161, 26, 27),
        new Zone("mob_kloof_bodem", 468, -1221, 940, -1185, 27, 28),
        new Zone("mob_kloof_noord", 468, -1431, 813, -1222, 28, 29),
        new Zone("mob_burcht", 835, -1418, 873, -1290, 28, 30));

    // === ALLE PLEKKEN ===================================================
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
        Map.entry("aantal_bomen", new BlockPos(887, 0, 1344)),
        Map.entry("aanwijzing.boorgaten", new BlockPos(870, 124, -1082)),
        Map.entry("aanwijzing.boorschema", new BlockPos(660, 104, -1083)),
        Map.entry("aanwijzing.bouwtekening", new BlockPos(558, 126, -1174)),
        Map.entry("aanwijzing.olievlek", new BlockPos(912, 144, -1174)),
        Map.entry("aanwijzing.warme_spleet", new BlockPos(674, 66, -1219)),
        Map.entry("arena_boormeester", new BlockPos(674, 66, -1270)),
        Map.entry("arena_boormeester_deur", new BlockPos(674, 66, -1215)),
        Map.entry("arena_boormeester_straal", new BlockPos(724, 0, 1344)),
        Map.entry("arena_galmwolf", new BlockPos(886, 117, -974)),
        Map.entry("arena_galmwolf_bord", new BlockPos(851, 117, -970)),
        Map.entry("arena_galmwolf_deur", new BlockPos(850, 115, -974)),
        Map.entry("arena_spiegelzucht", new BlockPos(854, 176, -1397)),
        Map.entry("arena_spiegelzucht_bord", new BlockPos(858, 176, -1370)),
        Map.entry("arena_spiegelzucht_deur", new BlockPos(854, 176, -1371)),
        Map.entry("arena_spiegelzucht_straal", new BlockPos(726, 0, 1344)),
        Map.entry("boormeester_kop_1", new BlockPos(674, 66, -1258)),
        Map.entry("boormeester_kop_2", new BlockPos(664, 66, -1276)),
        Map.entry("boormeester_kop_3", new BlockPos(684, 66, -1276)),
        Map.entry("boortoren_1", new BlockPos(554, 126, -1178)),
        Map.entry("boortoren_1_top", new BlockPos(554, 146, -1178)),
        Map.entry("boortoren_2", new BlockPos(764, 132, -1228)),
        Map.entry("boortoren_2_top", new BlockPos(764, 152, -1228)),
        Map.entry("boortoren_3", new BlockPos(908, 144, -1178)),
        Map.entry("boortoren_3_top", new BlockPos(908, 164, -1178)),
        Map.entry("brug_1_noord", new BlockPos(514, 137, -1220)),
        Map.entry("brug_1_zuid", new BlockPos(514, 123, -1180)),
        Map.entry("brug_2_noord", new BlockPos(604, 131, -1226)),
        Map.entry("brug_2_zuid", new BlockPos(604, 123, -1188)),
        Map.entry("brug_3_noord", new BlockPos(854, 137, -1216)),
        Map.entry("brug_3_zuid", new BlockPos(854, 129, -1184)),
        Map.entry("brug_4_noord", new BlockPos(744, 131, -1219)),
        Map.entry("brug_4_zuid", new BlockPos(744, 122, -1184)),
        Map.entry("brug_5_noord", new BlockPos(826, 124, -1170)),
        Map.entry("brug_5_zuid", new BlockPos(805, 122, -1170)),
        Map.entry("burcht_lichtkamer", new BlockPos(854, 176, -1324)),
        Map.entry("burcht_prismazaal", new BlockPos(854, 176, -1362)),
        Map.entry("burcht_spiegelgang", new BlockPos(854, 176, -1343)),
        Map.entry("burcht_splinter", new BlockPos(854, 176, -1412)),
        Map.entry("burcht_trap_voet", new BlockPos(854, 137, -1217)),
        Map.entry("burcht_voorhal", new BlockPos(854, 176, -1302)),
        Map.entry("burcht_voorplein", new BlockPos(854, 176, -1267)),
        Map.entry("cafe_terras", new BlockPos(680, 91, -1042)),
        Map.entry("chocomelkkraam", new BlockPos(715, 91, -1039)),
        Map.entry("deur_spiegelburcht_voor", new BlockPos(854, 176, -1285)),
        Map.entry("dok_bankje", new BlockPos(700, 91, -940)),
        Map.entry("dok_bel", new BlockPos(708, 91, -888)),
        Map.entry("dok_eind", new BlockPos(704, 91, -882)),
        Map.entry("dok_instap", new BlockPos(704, 91, -880)),
        Map.entry("dok_kapitein", new BlockPos(700, 91, -896)),
        Map.entry("dok_kiosk", new BlockPos(713, 91, -922)),
        Map.entry("dok_landing", new BlockPos(704, 91, -900)),
        Map.entry("dok_welkom", new BlockPos(707, 91, -912)),
        Map.entry("draak_zadel", new BlockPos(499, 113, -1148)),
        Map.entry("draak_zadel_kijk", new BlockPos(499, 113, -1130)),
        Map.entry("galm_lawine_1", new BlockPos(930, 171, -1134)),
        Map.entry("galm_lawine_1_voet", new BlockPos(864, 124, -1084)),
        Map.entry("galm_lawine_2", new BlockPos(948, 122, -1036)),
        Map.entry("galm_lawine_2_voet", new BlockPos(930, 129, -906)),
        Map.entry("galm_lawine_3", new BlockPos(944, 125, -918)),
        Map.entry("galm_lawine_3_voet", new BlockPos(870, 115, -874)),
        Map.entry("galm_naalden_1", new BlockPos(824, 96, -918)),
        Map.entry("galm_naalden_2", new BlockPos(936, 135, -884)),
        Map.entry("galm_naalden_3", new BlockPos(832, 104, -1006)),
        Map.entry("galm_naalden_4", new BlockPos(940, 124, -1064)),
        Map.entry("galmwolf_naald", new BlockPos(886, 146, -1014)),
        Map.entry("galmwolf_pilaar_1", new BlockPos(905, 117, -970)),
        Map.entry("galmwolf_pilaar_2", new BlockPos(896, 117, -958)),
        Map.entry("galmwolf_pilaar_3", new BlockPos(882, 117, -955)),
        Map.entry("galmwolf_pilaar_4", new BlockPos(870, 117, -964)),
        Map.entry("galmwolf_pilaar_5", new BlockPos(867, 117, -978)),
        Map.entry("galmwolf_pilaar_6", new BlockPos(876, 117, -990)),
        Map.entry("galmwolf_pilaar_7", new BlockPos(890, 117, -993)),
        Map.entry("galmwolf_pilaar_8", new BlockPos(902, 117, -984)),
        Map.entry("gebouw.bank.binnen", new BlockPos(727, 91, -1033)),
        Map.entry("gebouw.bank.deur", new BlockPos(727, 91, -1040)),
        Map.entry("gebouw.bank.doos.1", new BlockPos(722, 90, -1038)),
        Map.entry("gebouw.bank.doos.2", new BlockPos(732, 97, -1028)),
        Map.entry("gebouw.bank.npc", new BlockPos(727, 91, -1030)),
        Map.entry("gebouw.bank.toonbank", new BlockPos(727, 91, -1032)),
        Map.entry("gebouw.cafe.binnen", new BlockPos(680, 91, -1033)),
        Map.entry("gebouw.cafe.deur", new BlockPos(680, 91, -1040)),
        Map.entry("gebouw.cafe.doos.1", new BlockPos(674, 90, -1038)),
        Map.entry("gebouw.cafe.doos.2", new BlockPos(686, 97, -1028)),
        Map.entry("gebouw.cafe.npc", new BlockPos(680, 91, -1030)),
        Map.entry("gebouw.cafe.toonbank", new BlockPos(680, 91, -1032)),
        Map.entry("gebouw.huis_1.binnen", new BlockPos(726, 96, -1094)),
        Map.entry("gebouw.huis_1.deur", new BlockPos(726, 96, -1088)),
        Map.entry("gebouw.huis_1.doos.1", new BlockPos(721, 95, -1098)),
        Map.entry("gebouw.huis_1.doos.2", new BlockPos(731, 101, -1090)),
        Map.entry("gebouw.huis_10.binnen", new BlockPos(674, 101, -1005)),
        Map.entry("gebouw.huis_10.deur", new BlockPos(674, 101, -1011)),
        Map.entry("gebouw.huis_10.doos.1", new BlockPos(669, 100, -1009)),
        Map.entry("gebouw.huis_10.doos.2", new BlockPos(679, 106, -1001)),
        Map.entry("gebouw.huis_11.binnen", new BlockPos(755, 101, -1026)),
        Map.entry("gebouw.huis_11.deur", new BlockPos(748, 101, -1026)),
        Map.entry("gebouw.huis_11.doos.1", new BlockPos(750, 100, -1030)),
        Map.entry("gebouw.huis_11.doos.2", new BlockPos(760, 106, -1022)),
        Map.entry("gebouw.huis_12.binnen", new BlockPos(734, 101, -1005)),
        Map.entry("gebouw.huis_12.deur", new BlockPos(734, 101, -1011)),
        Map.entry("gebouw.huis_12.doos.1", new BlockPos(729, 100, -1009)),
        Map.entry("gebouw.huis_12.doos.2", new BlockPos(739, 106, -1001)),
        Map.entry("gebouw.huis_2.binnen", new BlockPos(682, 96, -1094)),
        Map.entry("gebouw.huis_2.deur", new BlockPos(682, 96, -1088)),
        Map.entry("gebouw.huis_2.doos.1", new BlockPos(677, 95, -1098)),
        Map.entry("gebouw.huis_2.doos.2", new BlockPos(687, 101, -1090)),
        Map.entry("gebouw.huis_3.binnen", new BlockPos(666, 96, -1034)),
        Map.entry("gebouw.huis_3.deur", new BlockPos(673, 96, -1034)),
        Map.entry("gebouw.huis_3.doos.1", new BlockPos(661, 95, -1038)),
        Map.entry("gebouw.huis_3.doos.2", new BlockPos(671, 101, -1030)),
        Map.entry("gebouw.huis_4.binnen", new BlockPos(682, 96, -1018)),
        Map.entry("gebouw.huis_4.deur", new BlockPos(682, 96, -1024)),
        Map.entry("gebouw.huis_4.doos.1", new BlockPos(677, 95, -1022)),
        Map.entry("gebouw.huis_4.doos.2", new BlockPos(687, 101, -1014)),
        Map.entry("gebouw.huis_5.binnen", new BlockPos(742, 96, -1034)),
        Map.entry("gebouw.huis_5.deur", new BlockPos(735, 96, -1034)),
        Map.entry("gebouw.huis_5.doos.1", new BlockPos(737, 95, -1038)),
        Map.entry("gebouw.huis_5.doos.2", new BlockPos(747, 101, -1030)),
        Map.entry("gebouw.huis_6.binnen", new BlockPos(726, 96, -1018)),
        Map.entry("gebouw.huis_6.deur", new BlockPos(726, 96, -1024)),
        Map.entry("gebouw.huis_6.doos.1", new BlockPos(721, 95, -1022)),
        Map.entry("gebouw.huis_6.doos.2", new BlockPos(731, 101, -1014)),
        Map.entry("gebouw.huis_7.binnen", new BlockPos(755, 101, -1086)),
        Map.entry("gebouw.huis_7.deur", new BlockPos(748, 101, -1086)),
        Map.entry("gebouw.huis_7.doos.1", new BlockPos(750, 100, -1090)),
        Map.entry("gebouw.huis_7.doos.2", new BlockPos(760, 106, -1082)),
        Map.entry("gebouw.huis_8.binnen", new BlockPos(653, 101, -1086)),
        Map.entry("gebouw.huis_8.deur", new BlockPos(660, 101, -1086)),
        Map.entry("gebouw.huis_8.doos.1", new BlockPos(648, 100, -1090)),
        Map.entry("gebouw.huis_8.doos.2", new BlockPos(658, 106, -1082)),
        Map.entry("gebouw.huis_9.binnen", new BlockPos(653, 101, -1026)),
        Map.entry("gebouw.huis_9.deur", new BlockPos(660, 101, -1026)),
        Map.entry("gebouw.huis_9.doos.1", new BlockPos(648, 100, -1030)),
        Map.entry("gebouw.huis_9.doos.2", new BlockPos(658, 106, -1022)),
        Map.entry("gebouw.juwelier.binnen", new BlockPos(681, 91, -1080)),
        Map.entry("gebouw.juwelier.deur", new BlockPos(681, 91, -1073)),
        Map.entry("gebouw.juwelier.doos.1", new BlockPos(676, 90, -1085)),
        Map.entry("gebouw.juwelier.doos.2", new BlockPos(686, 97, -1075)),
        Map.entry("gebouw.juwelier.npc", new BlockPos(681, 91, -1083)),
        Map.entry("gebouw.juwelier.toonbank", new BlockPos(681, 91, -1081)),
        Map.entry("gebouw.kristalkapel.altaar", new BlockPos(674, 101, -1111)),
        Map.entry("gebouw.kristalkapel.binnen", new BlockPos(674, 101, -1107)),
        Map.entry("gebouw.kristalkapel.deur", new BlockPos(674, 101, -1100)),
        Map.entry("gebouw.kristalkapel.doos.1", new BlockPos(668, 100, -1112)),
        Map.entry("gebouw.kristalkapel.doos.2", new BlockPos(680, 111, -1102)),
        Map.entry("gebouw.kristalkapel.npc", new BlockPos(674, 101, -1109)),
        Map.entry("gebouw.smid.binnen", new BlockPos(727, 91, -1080)),
        Map.entry("gebouw.smid.deur", new BlockPos(727, 91, -1073)),
        Map.entry("gebouw.smid.doos.1", new BlockPos(722, 90, -1085)),
        Map.entry("gebouw.smid.doos.2", new BlockPos(732, 97, -1075)),
        Map.entry("gebouw.smid.npc", new BlockPos(727, 91, -1083)),
        Map.entry("gebouw.smid.toonbank", new BlockPos(727, 91, -1081)),
        Map.entry("gebouw.stal.binnen", new BlockPos(730, 91, -952)),
        Map.entry("gebouw.stal.deur", new BlockPos(723, 91, -952)),
        Map.entry("gebouw.stal.doos.1", new BlockPos(725, 90, -956)),
        Map.entry("gebouw.stal.doos.2", new BlockPos(735, 101, -948)),
        Map.entry("gebouw.stal.npc", new BlockPos(724, 91, -953)),
        Map.entry("gebouw.stal.wei", new BlockPos(730, 91, -940)),
        Map.entry("gebouw.winkel_kandij.binnen", new BlockPos(742, 96, -1078)),
        Map.entry("gebouw.winkel_kandij.deur", new BlockPos(735, 96, -1078)),
        Map.entry("gebouw.winkel_kandij.doos.1", new BlockPos(737, 95, -1082)),
        Map.entry("gebouw.winkel_kandij.doos.2", new BlockPos(747, 102, -1074)),
        Map.entry("gebouw.winkel_kandij.npc", new BlockPos(745, 96, -1078)),
        Map.entry("gebouw.winkel_kandij.toonbank", new BlockPos(743, 96, -1078)),
        Map.entry("gebouw.winkel_wantjes.binnen", new BlockPos(666, 96, -1078)),
        Map.entry("gebouw.winkel_wantjes.deur", new BlockPos(673, 96, -1078)),
        Map.entry("gebouw.winkel_wantjes.doos.1", new BlockPos(661, 95, -1082)),
        Map.entry("gebouw.winkel_wantjes.doos.2", new BlockPos(671, 102, -1074)),
        Map.entry("gebouw.winkel_wantjes.npc", new BlockPos(663, 96, -1078)),
        Map.entry("gebouw.winkel_wantjes.toonbank", new BlockPos(665, 96, -1078)),
        Map.entry("geheim_boorplaats", new BlockPos(674, 66, -1219)),
        Map.entry("geheim_burchtdak", new BlockPos(864, 195, -1337)),
        Map.entry("geheim_chocokelder", new BlockPos(678, 85, -1033)),
        Map.entry("geheim_galmgrot", new BlockPos(940, 121, -1002)),
        Map.entry("geheim_galmgrot_ingang", new BlockPos(927, 118, -1002)),
        Map.entry("geheim_ijsgrot", new BlockPos(464, 105, -1066)),
        Map.entry("geheim_ijsgrot_ingang", new BlockPos(465, 114, -1064)),
        Map.entry("gehucht_galmdorpje", new BlockPos(832, 104, -1070)),
        Map.entry("gehucht_meerkamp", new BlockPos(592, 101, -962)),
        Map.entry("gehucht_plateaukamp", new BlockPos(764, 130, -1256)),
        Map.entry("gondel_berg", new BlockPos(886, 151, -1132)),
        Map.entry("gondel_berg_kabel", new BlockPos(886, 159, -1134)),
        Map.entry("gondel_berg_knop", new BlockPos(889, 151, -1131)),
        Map.entry("gondel_dal", new BlockPos(734, 101, -1105)),
        Map.entry("gondel_dal_kabel", new BlockPos(734, 109, -1107)),
        Map.entry("gondel_dal_knop", new BlockPos(737, 101, -1104)),
        Map.entry("gondel_kabel_berg", new BlockPos(886, 159, -1134)),
        Map.entry("gondel_kabel_dal", new BlockPos(734, 109, -1107)),
        Map.entry("haven_z2_z1_bord", new BlockPos(697, 91, -888)),
        Map.entry("haven_z2_z1_vertrek", new BlockPos(704, 91, -880)),
        Map.entry("haven_z2_z3_bord", new BlockPos(974, 117, -859)),
        Map.entry("haven_z2_z3_eind", new BlockPos(983, 117, -856)),
        Map.entry("haven_z2_z3_mast", new BlockPos(983, 129, -851)),
        Map.entry("haven_z2_z3_plein", new BlockPos(940, 117, -856)),
        Map.entry("haven_z2_z3_vertrek", new BlockPos(984, 117, -856)),
        Map.entry("ijsval_1", new BlockPos(544, 66, -1181)),
        Map.entry("ijsval_2", new BlockPos(774, 66, -1182)),
        Map.entry("ijsval_3", new BlockPos(644, 66, -1216)),
        Map.entry("ijsval_4", new BlockPos(884, 66, -1214)),
        Map.entry("kampvuur_galmhellingen_1", new BlockPos(814, 100, -1046)),
        Map.entry("kampvuur_galmhellingen_2", new BlockPos(846, 103, -918)),
        Map.entry("kampvuur_galmhellingen_3", new BlockPos(912, 144, -1084)),
        Map.entry("kampvuur_galmhellingen_4", new BlockPos(936, 125, -952)),
        Map.entry("kampvuur_kandijkom_dok_1", new BlockPos(695, 92, -918)),
        Map.entry("kampvuur_knuffelmeer_1", new BlockPos(604, 100, -986)),
        Map.entry("kampvuur_knuffelmeer_2", new BlockPos(468, 103, -998)),
        Map.entry("kampvuur_knuffelmeer_3", new BlockPos(576, 106, -1114)),
        Map.entry("kampvuur_knuffelmeer_4", new BlockPos(528, 92, -948)),
        Map.entry("kampvuur_spiegelburcht_1", new BlockPos(866, 160, -1246)),
        Map.entry("kampvuur_splinterkloof_1", new BlockPos(508, 114, -1168)),
        Map.entry("kampvuur_splinterkloof_2", new BlockPos(832, 123, -1164)),
        Map.entry("kampvuur_splinterkloof_3", new BlockPos(712, 115, -1160)),
        Map.entry("kampvuur_splinterkloof_4", new BlockPos(608, 65, -1202)),
        Map.entry("kampvuur_splinterkloof_5", new BlockPos(568, 131, -1260)),
        Map.entry("klokkentoren", new BlockPos(704, 91, -1062)),
        Map.entry("klokkentoren_top", new BlockPos(704, 126, -1062)),
        Map.entry("kloof_bodem_1", new BlockPos(488, 66, -1197)),
        Map.entry("kloof_bodem_10", new BlockPos(812, 65, -1204)),
        Map.entry("kloof_bodem_11", new BlockPos(848, 65, -1201)),
        Map.entry("kloof_bodem_12", new BlockPos(884, 65, -1198)),
        Map.entry("kloof_bodem_13", new BlockPos(920, 66, -1197)),
        Map.entry("kloof_bodem_2", new BlockPos(524, 65, -1201)),
        Map.entry("kloof_bodem_3", new BlockPos(560, 66, -1205)),
        Map.entry("kloof_bodem_4", new BlockPos(596, 65, -1207)),
        Map.entry("kloof_bodem_5", new BlockPos(632, 65, -1204)),
        Map.entry("kloof_bodem_6", new BlockPos(668, 65, -1201)),
        Map.entry("kloof_bodem_7", new BlockPos(704, 66, -1198)),
        Map.entry("kloof_bodem_8", new BlockPos(740, 65, -1201)),
        Map.entry("kloof_bodem_9", new BlockPos(776, 65, -1204)),
        Map.entry("kloof_trap_1", new BlockPos(470, 66, -1186)),
        Map.entry("kloof_trap_2", new BlockPos(666, 66, -1189)),
        Map.entry("kloof_trap_3", new BlockPos(814, 66, -1195)),
        Map.entry("kloof_trap_4", new BlockPos(500, 66, -1211)),
        Map.entry("knuffel_ijs_1", new BlockPos(554, 85, -1006)),
        Map.entry("knuffel_ijs_10", new BlockPos(544, 85, -1026)),
        Map.entry("knuffel_ijs_2", new BlockPos(539, 85, -1076)),
        Map.entry("knuffel_ijs_3", new BlockPos(504, 85, -1016)),
        Map.entry("knuffel_ijs_4", new BlockPos(494, 85, -1076)),
        Map.entry("knuffel_ijs_5", new BlockPos(564, 85, -1056)),
        Map.entry("knuffel_ijs_6", new BlockPos(509, 85, -991)),
        Map.entry("knuffel_ijs_7", new BlockPos(529, 85, -1096)),
        Map.entry("knuffel_ijs_8", new BlockPos(574, 85, -1026)),
        Map.entry("knuffel_ijs_9", new BlockPos(489, 85, -1041)),
        Map.entry("kristalbos_1", new BlockPos(854, 105, -884)),
        Map.entry("kristalbos_10", new BlockPos(764, 96, -956)),
        Map.entry("kristalbos_11", new BlockPos(644, 94, -956)),
        Map.entry("kristalbos_12", new BlockPos(724, 120, -1356)),
        Map.entry("kristalbos_2", new BlockPos(594, 94, -918)),
        Map.entry("kristalbos_3", new BlockPos(644, 128, -1306)),
        Map.entry("kristalbos_4", new BlockPos(936, 123, -1036)),
        Map.entry("kristalbos_5", new BlockPos(468, 115, -1106)),
        Map.entry("kristalbos_6", new BlockPos(784, 152, -1296)),
        Map.entry("kristalbos_7", new BlockPos(504, 134, -1296)),
        Map.entry("kristalbos_8", new BlockPos(904, 138, -1076)),
        Map.entry("kristalbos_9", new BlockPos(554, 132, -1356)),
        Map.entry("kristalkapel_altaar", new BlockPos(674, 101, -1111)),
        Map.entry("lawine_golf", new BlockPos(854, 114, -1074)),
        Map.entry("markt_kramen.1", new BlockPos(719, 91, -1044)),
        Map.entry("markt_kramen.2", new BlockPos(689, 91, -1044)),
        Map.entry("markt_kramen.3", new BlockPos(698, 91, -1074)),
        Map.entry("markt_kramen.4", new BlockPos(710, 91, -1074)),
        Map.entry("markt_kramen.5", new BlockPos(719, 91, -1068)),
        Map.entry("meer_eiland", new BlockPos(518, 88, -1048)),
        Map.entry("meer_midden", new BlockPos(532, 85, -1034)),
        Map.entry("meer_scheur", new BlockPos(534, 85, -1088)),
        Map.entry("meer_schotsen", new BlockPos(554, 85, -978)),
        Map.entry("mika_fort", new BlockPos(534, 135, -1305)),
        Map.entry("mika_fort_poort", new BlockPos(534, 135, -1290)),
        Map.entry("mika_fort_toren", new BlockPos(544, 150, -1317)),
        Map.entry("npc_bank", new BlockPos(727, 91, -1030)),
        Map.entry("npc_burgemeester", new BlockPos(704, 91, -1056)),
        Map.entry("npc_cafe", new BlockPos(680, 91, -1030)),
        Map.entry("npc_gondel", new BlockPos(732, 101, -1104)),
        Map.entry("npc_ijsvisser", new BlockPos(520, 88, -1048)),
        Map.entry("npc_juwelier", new BlockPos(681, 91, -1083)),
        Map.entry("npc_kristalkapel", new BlockPos(674, 101, -1109)),
        Map.entry("npc_schaatsguh", new BlockPos(713, 91, -1041)),
        Map.entry("npc_smid", new BlockPos(727, 91, -1083)),
        Map.entry("npc_stal", new BlockPos(724, 91, -953)),
        Map.entry("npc_winkel_kandij", new BlockPos(745, 96, -1078)),
        Map.entry("npc_winkel_wantjes", new BlockPos(663, 96, -1078)),
        Map.entry("npcplek.z2_bakker", new BlockPos(683, 96, -1024)),
        Map.entry("npcplek.z2_beeldhouwer", new BlockPos(573, 106, -1113)),
        Map.entry("npcplek.z2_berggids", new BlockPos(811, 101, -1045)),
        Map.entry("npcplek.z2_galmpje", new BlockPos(696, 91, -1078)),
        Map.entry("npcplek.z2_gondel_boven", new BlockPos(884, 151, -1131)),
        Map.entry("npcplek.z2_kasguh", new BlockPos(673, 105, -1033)),
        Map.entry("npcplek.z2_kwarts", new BlockPos(719, 91, -1074)),
        Map.entry("npcplek.z2_marktguh_1", new BlockPos(719, 91, -1044)),
        Map.entry("npcplek.z2_marktguh_2", new BlockPos(689, 91, -1044)),
        Map.entry("npcplek.z2_marktguh_3", new BlockPos(698, 91, -1074)),
        Map.entry("npcplek.z2_opa_sneeuwbal", new BlockPos(682, 91, -1041)),
        Map.entry("npcplek.z2_pinguguh_1", new BlockPos(691, 91, -1061)),
        Map.entry("npcplek.z2_pinguguh_2", new BlockPos(713, 91, -1047)),
        Map.entry("npcplek.z2_pinguguh_3", new BlockPos(714, 91, -1050)),
        Map.entry("npcplek.z2_poollicht", new BlockPos(727, 96, -1088)),
        Map.entry("npcplek.z2_postguh", new BlockPos(735, 96, -1033)),
        Map.entry("npcplek.z2_prisma", new BlockPos(858, 176, -1267)),
        Map.entry("npcplek.z2_schaatser_1", new BlockPos(701, 91, -1043)),
        Map.entry("npcplek.z2_schaatser_2", new BlockPos(707, 91, -1039)),
        Map.entry("npcplek.z2_slee_1", new BlockPos(720, 91, -960)),
        Map.entry("npcplek.z2_slee_2", new BlockPos(718, 91, -958)),
        Map.entry("npcplek.z2_sneeuwbal_1", new BlockPos(694, 91, -1052)),
        Map.entry("npcplek.z2_sneeuwbal_2", new BlockPos(700, 91, -1048)),
        Map.entry("npcplek.z2_sneeuwpop", new BlockPos(728, 96, -1024)),
        Map.entry("npcplek.z2_touwtje", new BlockPos(857, 129, -1184)),
        Map.entry("npcplek.z2_uitvinder", new BlockPos(660, 101, -1085)),
        Map.entry("npcplek.z2_versteend_ijsje", new BlockPos(518, 88, -1048)),
        Map.entry("npcplek.z2_versteend_pluk", new BlockPos(500, 85, -1026)),
        Map.entry("npcplek.z2_versteend_snoek", new BlockPos(554, 85, -978)),
        Map.entry("npcplek.z2_versteend_zwier", new BlockPos(532, 85, -1034)),
        Map.entry("npcplek.z2_vlokje", new BlockPos(695, 91, -1039)),
        Map.entry("npcplek.z2_wacht_burcht", new BlockPos(868, 160, -1244)),
        Map.entry("npcplek.z2_wacht_dok", new BlockPos(697, 92, -916)),
        Map.entry("npcplek.z2_wacht_galm_1", new BlockPos(816, 100, -1044)),
        Map.entry("npcplek.z2_wacht_galm_2", new BlockPos(848, 103, -916)),
        Map.entry("npcplek.z2_wacht_galm_3", new BlockPos(914, 144, -1082)),
        Map.entry("npcplek.z2_wacht_galm_4", new BlockPos(938, 125, -950)),
        Map.entry("npcplek.z2_wacht_kloof_1", new BlockPos(510, 114, -1166)),
        Map.entry("npcplek.z2_wacht_kloof_2", new BlockPos(834, 123, -1162)),
        Map.entry("npcplek.z2_wacht_kloof_3", new BlockPos(714, 115, -1158)),
        Map.entry("npcplek.z2_wacht_kloof_4", new BlockPos(610, 65, -1200)),
        Map.entry("npcplek.z2_wacht_kloof_5", new BlockPos(570, 131, -1258)),
        Map.entry("npcplek.z2_wacht_meer_1", new BlockPos(606, 100, -984)),
        Map.entry("npcplek.z2_wacht_meer_2", new BlockPos(470, 103, -996)),
        Map.entry("npcplek.z2_wacht_meer_3", new BlockPos(578, 106, -1112)),
        Map.entry("npcplek.z2_wacht_meer_4", new BlockPos(530, 92, -946)),
        Map.entry("npcplek.z2_wacht_plein_oost", new BlockPos(716, 91, -1068)),
        Map.entry("npcplek.z2_wacht_plein_west", new BlockPos(690, 91, -1068)),
        Map.entry("npcplek.z2_wapenhandelaar", new BlockPos(727, 91, -1080)),
        Map.entry("npcplek.z2_winterslaap", new BlockPos(683, 96, -1088)),
        Map.entry("opening_naald", new BlockPos(750, 145, -1000)),
        Map.entry("plein", new BlockPos(704, 91, -1068)),
        Map.entry("poiplek.z2_brug_1", new BlockPos(854, 129, -1184)),
        Map.entry("poiplek.z2_brug_2", new BlockPos(604, 123, -1188)),
        Map.entry("poiplek.z2_brug_3", new BlockPos(514, 123, -1180)),
        Map.entry("poiplek.z2_lawinepad", new BlockPos(864, 124, -1084)),
        Map.entry("poiplek.z2_meer_scheur", new BlockPos(534, 85, -1088)),
        Map.entry("poiplek.z2_uitkijk_poollicht", new BlockPos(616, 170, -1356)),
        Map.entry("poiplek.z2_warmwaterbron", new BlockPos(900, 120, -908)),
        Map.entry("poort_1", new BlockPos(854, 176, -1314)),
        Map.entry("poort_2", new BlockPos(854, 176, -1334)),
        Map.entry("poort_3", new BlockPos(854, 176, -1352)),
        Map.entry("poort_4", new BlockPos(854, 176, -1372)),
        Map.entry("puzzel_lichtkamer_1", new BlockPos(847, 176, -1328)),
        Map.entry("puzzel_lichtkamer_2", new BlockPos(861, 176, -1328)),
        Map.entry("puzzel_lichtkamer_3", new BlockPos(847, 176, -1319)),
        Map.entry("puzzel_lichtkamer_4", new BlockPos(861, 176, -1319)),
        Map.entry("puzzel_lichtkamer_5", new BlockPos(854, 176, -1324)),
        Map.entry("puzzel_lichtkamer_bron", new BlockPos(840, 178, -1324)),
        Map.entry("puzzel_lichtkamer_doel", new BlockPos(854, 182, -1333)),
        Map.entry("puzzel_prismazaal_1", new BlockPos(854, 176, -1362)),
        Map.entry("puzzel_prismazaal_2", new BlockPos(846, 176, -1357)),
        Map.entry("puzzel_prismazaal_3", new BlockPos(862, 176, -1357)),
        Map.entry("puzzel_prismazaal_4", new BlockPos(846, 176, -1367)),
        Map.entry("puzzel_prismazaal_5", new BlockPos(862, 176, -1367)),
        Map.entry("puzzel_spiegelgang_1", new BlockPos(849, 176, -1338)),
        Map.entry("puzzel_spiegelgang_2", new BlockPos(859, 176, -1338)),
        Map.entry("puzzel_spiegelgang_3", new BlockPos(849, 176, -1343)),
        Map.entry("puzzel_spiegelgang_4", new BlockPos(859, 176, -1343)),
        Map.entry("puzzel_spiegelgang_5", new BlockPos(849, 176, -1348)),
        Map.entry("puzzel_spiegelgang_6", new BlockPos(859, 176, -1348)),
        Map.entry("questbord", new BlockPos(716, 91, -1075)),
        Map.entry("ridder_galmhellingen_1", new BlockPos(816, 100, -1044)),
        Map.entry("ridder_galmhellingen_2", new BlockPos(848, 103, -916)),
        Map.entry("ridder_galmhellingen_3", new BlockPos(914, 144, -1082)),
        Map.entry("ridder_galmhellingen_4", new BlockPos(938, 125, -950)),
        Map.entry("ridder_kandijkom_dok_1", new BlockPos(697, 92, -916)),
        Map.entry("ridder_knuffelmeer_1", new BlockPos(606, 100, -984)),
        Map.entry("ridder_knuffelmeer_2", new BlockPos(470, 103, -996)),
        Map.entry("ridder_knuffelmeer_3", new BlockPos(578, 106, -1112)),
        Map.entry("ridder_knuffelmeer_4", new BlockPos(530, 92, -946)),
        Map.entry("ridder_spiegelburcht_1", new BlockPos(868, 160, -1244)),
        Map.entry("ridder_splinterkloof_1", new BlockPos(510, 114, -1166)),
        Map.entry("ridder_splinterkloof_2", new BlockPos(834, 123, -1162)),
        Map.entry("ridder_splinterkloof_3", new BlockPos(714, 115, -1158)),
        Map.entry("ridder_splinterkloof_4", new BlockPos(610, 65, -1200)),
        Map.entry("ridder_splinterkloof_5", new BlockPos(570, 131, -1258)),
        Map.entry("schaatsvijver", new BlockPos(704, 91, -1041)),
        Map.entry("schat.onder_de_brug", new BlockPos(608, 114, -1192)),
        Map.entry("schat_onder_de_brug", new BlockPos(608, 114, -1192)),
        Map.entry("sneeuwguhspar", new BlockPos(688, 91, -1061)),
        Map.entry("spiegelzucht_spiegel_1", new BlockPos(871, 176, -1397)),
        Map.entry("spiegelzucht_spiegel_2", new BlockPos(863, 176, -1382)),
        Map.entry("spiegelzucht_spiegel_3", new BlockPos(846, 176, -1382)),
        Map.entry("spiegelzucht_spiegel_4", new BlockPos(837, 176, -1397)),
        Map.entry("spiegelzucht_spiegel_5", new BlockPos(845, 176, -1412)),
        Map.entry("spiegelzucht_spiegel_6", new BlockPos(863, 176, -1412)),
        Map.entry("uitkijk_galmtop", new BlockPos(928, 195, -1106)),
        Map.entry("uitkijk_kloofkijk", new BlockPos(616, 170, -1356)),
        Map.entry("uitkijk_meerkijk", new BlockPos(468, 142, -936)),
        Map.entry("warmwaterbron", new BlockPos(900, 120, -908))
    );

    /**
     * Looks the name up in ALLE and returns its position, or null when no entry has exactly that
     * key, so callers must handle a missing name. Keys are matched as written, with no trimming or
     * case change. schat.onder_de_brug and schat_onder_de_brug are two separate keys, each
     * present. Several key groups copy other tables. The kampvuur_* keys hold the KAMPVUREN
     * positions in the same order. The ridder_* and npcplek.z2_wacht_* keys each sit at a campfire
     * shifted by 2 in X and Z, so 814,-1046 becomes 816,-1044. The uitkijk_* keys repeat the
     * UITKIJKEN positions.
     */
    public static BlockPos plek(String id) { return ALLE.get(id); }
}

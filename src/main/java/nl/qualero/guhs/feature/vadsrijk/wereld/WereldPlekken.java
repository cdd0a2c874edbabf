/*
 * Holds the fixed block positions of one world as static data that is built once when the class
 * initialises and never changes afterwards. The data comes as single constants, the Deur and
 * Uitkijk records with their lists, plain position lists, and one map from string keys to
 * positions that plek reads. The map reuses some earlier fields as the same objects (AANKOMST,
 * KAMP_LANDING and the six LICHTSTRALEN elements), so the textual order of the declarations
 * matters. Many other positions appear twice as separate but equal BlockPos values, so editing one
 * copy leaves the other as it was. KAMPVUREN, for example, lists in its own order the positions of
 * 15 of the map's 16 kampvuur_ keys and leaves out kampvuur_zwamtempel_trap. Every collection
 * comes from List.of or Map.ofEntries, so none can be modified and none accepts null.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import static java.util.Map.entry;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** De vaste plekken in de wereld, ook bij naam op te zoeken. */
public final class WereldPlekken {

  /**
   * Blocks instantiation because every member is static. Callers write WereldPlekken.plek(...) or
   * WereldPlekken.DEUREN and never hold an instance. Because the constructor is private and the
   * class is final, no subclass can add state either.
   */
  private WereldPlekken() {}

  /** Grenzen van het tegelgebied. */
  public static final int TEGEL_X0 = -11;

  /**
   * Upper X bound, paired with TEGEL_X0. The X range is symmetric around zero, but the Z range is
   * not. Nothing in this class reads the bounds, so whether the upper end is inclusive is up to
   * callers. Read inclusively, -11 to 11 covers 23 columns. With an exclusive upper end it covers
   * 22. Any ascending loop from the 0 bound to the 1 bound needs X0 to stay at or below X1, or it
   * runs zero times.
   */
  public static final int TEGEL_X1 = 11;
  /**
   * Lower Z bound, equal to TEGEL_X0, so the area's low corner is (-11, -11).
   */
  public static final int TEGEL_Z0 = -11;
  /**
   * Upper Z bound, seven blocks past TEGEL_X1, which makes the area longer along Z than along X.
   * Read inclusively, -11 to 18 is 30 rows, so the rectangle holds 23 × 30 = 690 columns. With
   * exclusive upper ends it would hold 22 × 29 = 638. Swapping Z0 and Z1 would leave an ascending
   * loop with nothing to visit.
   */
  public static final int TEGEL_Z1 = 18;

  /**
   * The map stores this same object as the value of key aankomst. The map's initialiser names this
   * field by its simple name, so the field must stay declared above ALLE; Java rejects a forward
   * reference like that at compile time. The other single constants differ. KAMP_LANDING is
   * likewise reused as an object under steiger_eind. KAMP_BEL, HAVEN_BEL and HAVEN_LANDING only
   * have equal copies in the map, under luchtschip_bel, luchtschip_haven_bel and
   * luchtschip_haven_landing. Moving one of those three therefore means editing both places.
   */
  public static final BlockPos AANKOMST = new BlockPos(-384, 65, 1130);

  /** De landingssteiger van het luchtschip bij het kamp. */
  public static final BlockPos KAMP_LANDING = new BlockPos(-233, 87, 1015);

  /** De landingsplek van het luchtschip in de haven. */
  public static final BlockPos HAVEN_LANDING = new BlockPos(92, 65, 484);

  /** De bel van het luchtschip bij het kamp. */
  public static final BlockPos KAMP_BEL = new BlockPos(-235, 87, 1008);

  /** De bel van het luchtschip in de haven. */
  public static final BlockPos HAVEN_BEL = new BlockPos(86, 65, 488);

  /** Een deur met haar hoeken, de plek ervoor, een kopiehoogte en haar richting. */
  public record Deur(String id, BlockPos min, BlockPos max, BlockPos voor, int kopieY, boolean langsX) {}

  /** Een uitkijkpunt met zijn top. */
  public record Uitkijk(String id, BlockPos top) {}

  /**
   * Two doors, both with langsX true, and in both the box is wide along X but only one or two
   * blocks deep along Z. The ordetempel box is 15 wide, 2 deep and 30 tall (x -7 to 7, z -32 to
   * -31, y 177 to 206). The zwamtempel box is 13 by 1 by 24. In each entry voor sits at the box's
   * x-centre and at min y, on the +z side: 3 blocks past max z for ordetempel and 4 for
   * zwamtempel. The zwamtempel min, max and voor reappear as separate equal values under the
   * deur_zwamtempel keys. The ordetempel door has no keys of that kind.
   */
  public static final List<Deur> DEUREN = List.of(
      new Deur("ordetempel", new BlockPos(-7, 177, -32), new BlockPos(7, 206, -31), new BlockPos(0, 177, -28), 8, true),
      new Deur("zwamtempel", new BlockPos(324, 152, -392), new BlockPos(336, 175, -392), new BlockPos(330, 152, -388), 8, true));

  /**
   * Six lookouts. For each id the map has a key uitkijk_ plus that id whose position equals top,
   * held as a separate object, so a changed top has to be changed in both places. Five of the ids,
   * all but hoedtop, also have a naaldtrap_ key that lies far below the top. For klodderkijk the
   * top is at y 147 and naaldtrap_klodderkijk at y 74, a rise of 73 blocks. Record equality
   * compares both id and top, so two entries with the same fields count as equal.
   */
  public static final List<Uitkijk> UITKIJKEN = List.of(
      new Uitkijk("klodderkijk", new BlockPos(520, 147, -240)),
      new Uitkijk("zwamnaald", new BlockPos(-510, 153, -40)),
      new Uitkijk("druipspits", new BlockPos(-100, 190, -510)),
      new Uitkijk("haventand", new BlockPos(160, 134, 380)),
      new Uitkijk("slijmnaald", new BlockPos(460, 142, 380)),
      new Uitkijk("hoedtop", new BlockPos(-10, 174, -16)));

  /**
   * Six positions whose order is part of the contract. The map exposes them as lichtstralen.1 to
   * lichtstralen.6 through get(0) to get(5), so the keys count from one while the list counts from
   * zero, and reordering the list moves positions to other keys. Removing an element makes get(5)
   * throw IndexOutOfBoundsException during static initialisation, and the class then fails to
   * load. Adding a seventh element gives it no map key. The map names this field by its simple
   * name, so it must stay declared before ALLE.
   */
  public static final List<BlockPos> LICHTSTRALEN = List.of(
      new BlockPos(-340, 65, 120),
      new BlockPos(-420, 71, 40),
      new BlockPos(-240, 70, 220),
      new BlockPos(-480, 75, 160),
      new BlockPos(-300, 65, -40),
      new BlockPos(-360, 72, 300));

  /** Waar een kampvuur hoort te staan. */
  public static final List<BlockPos> KAMPVUREN = List.of(
      new BlockPos(-260, 98, -311), new BlockPos(-468, 99, -460), new BlockPos(-180, 74, -488),
      new BlockPos(100, 65, 452), new BlockPos(-384, 87, 1025),
      new BlockPos(240, 69, -126), new BlockPos(418, 73, 198), new BlockPos(489, 65, -81),
      new BlockPos(-228, 65, 17), new BlockPos(-436, 72, 224), new BlockPos(-300, 72, 348),
      new BlockPos(-457, 92, 946), new BlockPos(138, 79, -236), new BlockPos(225, 85, -346),
      new BlockPos(-14, 64, 58));

  /** Alle vaste plekken bij naam. */
  public static final Map<String, BlockPos> ALLE = Map.ofEntries(
      entry("aankomst", AANKOMST),
      entry("aankomst_trap_top", new BlockPos(-384, 88, 1102)),
      entry("ambacht_bijenhofje.max", new BlockPos(-619, 100, 1082)),
      entry("ambacht_bijenhofje.midden", new BlockPos(-626, 87, 1077)),
      entry("ambacht_bijenhofje.min", new BlockPos(-633, 72, 1072)),
      entry("ambacht_bijenhofje.npc", new BlockPos(-624, 87, 1078)),
      entry("ambacht_bloemenwei.max", new BlockPos(-639, 100, 1067)),
      entry("ambacht_bloemenwei.midden", new BlockPos(-652, 87, 1054)),
      entry("ambacht_bloemenwei.min", new BlockPos(-665, 72, 1041)),
      entry("ambacht_bloemenwei.npc", new BlockPos(-644, 88, 1046)),
      entry("ambacht_bosje.max", new BlockPos(-570, 100, 1008)),
      entry("ambacht_bosje.midden", new BlockPos(-586, 87, 994)),
      entry("ambacht_bosje.min", new BlockPos(-602, 72, 980)),
      entry("ambacht_bosje.npc", new BlockPos(-586, 87, 1008)),
      entry("ambacht_brug_eiland", new BlockPos(-544, 89, 1024)),
      entry("ambacht_brug_kamp", new BlockPos(-474, 89, 1024)),
      entry("ambacht_brug_midden", new BlockPos(-508, 90, 1024)),
      entry("ambacht_groeve.max", new BlockPos(-636, 100, 1012)),
      entry("ambacht_groeve.midden", new BlockPos(-652, 86, 996)),
      entry("ambacht_groeve.min", new BlockPos(-668, 72, 980)),
      entry("ambacht_groeve.npc", new BlockPos(-644, 86, 1006)),
      entry("ambacht_keuken.binnen", new BlockPos(-626, 87, 1030)),
      entry("ambacht_keuken.deur", new BlockPos(-622, 87, 1030)),
      entry("ambacht_keuken.voor", new BlockPos(-620, 87, 1030)),
      entry("ambacht_knutsel", new BlockPos(-604, 87, 1029)),
      entry("ambacht_plein", new BlockPos(-607, 87, 1036)),
      entry("ambacht_smederij.binnen", new BlockPos(-607, 87, 1011)),
      entry("ambacht_smederij.deur", new BlockPos(-607, 87, 1015)),
      entry("ambacht_smederij.voor", new BlockPos(-607, 87, 1017)),
      entry("ambacht_verzamelhuisje.binnen", new BlockPos(-607, 87, 1049)),
      entry("ambacht_verzamelhuisje.deur", new BlockPos(-607, 87, 1045)),
      entry("ambacht_verzamelhuisje.voor", new BlockPos(-607, 87, 1043)),
      entry("ambacht_vissteiger.begin", new BlockPos(-680, 66, 1032)),
      entry("ambacht_vissteiger.midden", new BlockPos(-699, 65, 1032)),
      entry("ambacht_vissteiger.npc", new BlockPos(-700, 65, 1032)),
      entry("ambacht_visvijver.max", new BlockPos(-574, 100, 1078)),
      entry("ambacht_visvijver.midden", new BlockPos(-588, 88, 1065)),
      entry("ambacht_visvijver.min", new BlockPos(-594, 72, 1052)),
      entry("ambacht_visvijver.npc", new BlockPos(-588, 87, 1069)),
      entry("ambacht_viswinkel.binnen", new BlockPos(-586, 87, 1044)),
      entry("ambacht_viswinkel.deur", new BlockPos(-590, 87, 1044)),
      entry("ambacht_viswinkel.voor", new BlockPos(-592, 87, 1044)),
      entry("arena_klodderreus.bord", new BlockPos(-361, 88, 1059)),
      entry("arena_klodderreus.centrum", new BlockPos(-330, 87, 1069)),
      entry("arena_klodderreus.deur", new BlockPos(-360, 87, 1061)),
      entry("arena_koning_klodder.bord", new BlockPos(375, 69, 85)),
      entry("arena_koning_klodder.centrum", new BlockPos(410, 69, 90)),
      entry("arena_koning_klodder.deur", new BlockPos(374, 69, 90)),
      entry("arena_koning_klodder.veilige_plekken.1", new BlockPos(410, 69, 110)),
      entry("arena_koning_klodder.veilige_plekken.2", new BlockPos(392, 69, 80)),
      entry("arena_koning_klodder.veilige_plekken.3", new BlockPos(427, 69, 79)),
      entry("arena_opperzwam.bord", new BlockPos(334, 152, -469)),
      entry("arena_opperzwam.centrum", new BlockPos(330, 152, -497)),
      entry("arena_opperzwam.deur", new BlockPos(330, 152, -470)),
      entry("arena_opperzwam.lichtzwammen.1", new BlockPos(317, 152, -484)),
      entry("arena_opperzwam.lichtzwammen.2", new BlockPos(343, 152, -484)),
      entry("arena_opperzwam.lichtzwammen.3", new BlockPos(317, 152, -510)),
      entry("arena_opperzwam.lichtzwammen.4", new BlockPos(343, 152, -510)),
      entry("arena_opperzwam.plafond.centrum", new BlockPos(330, 177, -497)),
      entry("deur_zwamtempel.max", new BlockPos(336, 175, -392)),
      entry("deur_zwamtempel.min", new BlockPos(324, 152, -392)),
      entry("deur_zwamtempel.voor", new BlockPos(330, 152, -388)),
      entry("druipschacht_balkon", new BlockPos(-500, 85, -487)),
      entry("druipschacht_bodem", new BlockPos(-496, 32, -487)),
      entry("druipschacht_ingang", new BlockPos(-463, 41, -471)),
      entry("druipschacht_lichtschacht", new BlockPos(-495, 121, -477)),
      entry("druipschacht_meer", new BlockPos(-495, 31, -477)),
      entry("druipschacht_plafond_1", new BlockPos(-507, 92, -483)),
      entry("druipschacht_plafond_2", new BlockPos(-504, 102, -477)),
      entry("druipschacht_plafond_3", new BlockPos(-497, 96, -465)),
      entry("druipschacht_plafond_4", new BlockPos(-488, 103, -481)),
      entry("druipschacht_plafond_5", new BlockPos(-484, 97, -481)),
      entry("druipschacht_plafond_6", new BlockPos(-485, 99, -474)),
      entry("druipschacht_richel_1", new BlockPos(-484, 42, -473)),
      entry("druipschacht_richel_2", new BlockPos(-507, 55, -479)),
      entry("druipschacht_richel_3", new BlockPos(-483, 67, -477)),
      entry("druipschacht_richel_4", new BlockPos(-507, 80, -476)),
      entry("druipschacht_waterval_1", new BlockPos(-489, 32, -475)),
      entry("druipschacht_waterval_2", new BlockPos(-500, 32, -473)),
      entry("druipschacht_waterval_3", new BlockPos(-496, 32, -483)),
      entry("fossielbrug.naar", new BlockPos(119, 79, -219)),
      entry("fossielbrug.van", new BlockPos(151, 79, -181)),
      entry("gebouw.bank.1.binnen", new BlockPos(25, 64, 12)),
      entry("gebouw.bank.1.deur", new BlockPos(25, 64, 17)),
      entry("gebouw.bank.1.doos.1", new BlockPos(20, 63, 8)),
      entry("gebouw.bank.1.doos.2", new BlockPos(30, 76, 16)),
      entry("gebouw.havenmeester.1.binnen", new BlockPos(-68, 64, 72)),
      entry("gebouw.havenmeester.1.deur", new BlockPos(-68, 64, 77)),
      entry("gebouw.havenmeester.1.doos.1", new BlockPos(-72, 63, 68)),
      entry("gebouw.havenmeester.1.doos.2", new BlockPos(-64, 74, 76)),
      entry("gebouw.huis.1.binnen", new BlockPos(-89, 64, 51)),
      entry("gebouw.huis.1.deur", new BlockPos(-85, 64, 51)),
      entry("gebouw.huis.1.doos.1", new BlockPos(-92, 63, 48)),
      entry("gebouw.huis.1.doos.2", new BlockPos(-86, 73, 54)),
      entry("gebouw.huis.2.binnen", new BlockPos(87, 64, 51)),
      entry("gebouw.huis.2.deur", new BlockPos(83, 64, 51)),
      entry("gebouw.huis.2.doos.1", new BlockPos(84, 63, 48)),
      entry("gebouw.huis.2.doos.2", new BlockPos(90, 73, 54)),
      entry("gebouw.huis.3.binnen", new BlockPos(63, 64, -9)),
      entry("gebouw.huis.3.deur", new BlockPos(63, 64, -5)),
      entry("gebouw.huis.3.doos.1", new BlockPos(60, 63, -12)),
      entry("gebouw.huis.3.doos.2", new BlockPos(66, 73, -6)),
      entry("gebouw.huis.4.binnen", new BlockPos(-19, 64, -69)),
      entry("gebouw.huis.4.deur", new BlockPos(-19, 64, -65)),
      entry("gebouw.huis.4.doos.1", new BlockPos(-22, 63, -72)),
      entry("gebouw.huis.4.doos.2", new BlockPos(-16, 73, -66)),
      entry("gebouw.huis.5.binnen", new BlockPos(17, 64, -69)),
      entry("gebouw.huis.5.deur", new BlockPos(17, 64, -65)),
      entry("gebouw.huis.5.doos.1", new BlockPos(14, 63, -72)),
      entry("gebouw.huis.5.doos.2", new BlockPos(20, 73, -66)),
      entry("gebouw.kleermaker.1.binnen", new BlockPos(41, 64, 68)),
      entry("gebouw.kleermaker.1.deur", new BlockPos(35, 64, 68)),
      entry("gebouw.kleermaker.1.doos.1", new BlockPos(36, 63, 64)),
      entry("gebouw.kleermaker.1.doos.2", new BlockPos(46, 75, 72)),
      entry("gebouw.kruidenier.1.binnen", new BlockPos(-41, 64, 68)),
      entry("gebouw.kruidenier.1.deur", new BlockPos(-35, 64, 68)),
      entry("gebouw.kruidenier.1.doos.1", new BlockPos(-46, 63, 64)),
      entry("gebouw.kruidenier.1.doos.2", new BlockPos(-36, 75, 72)),
      entry("gebouw.smidse.1.binnen", new BlockPos(-45, 64, 48)),
      entry("gebouw.smidse.1.deur", new BlockPos(-39, 64, 48)),
      entry("gebouw.smidse.1.doos.1", new BlockPos(-50, 63, 43)),
      entry("gebouw.smidse.1.doos.2", new BlockPos(-40, 77, 53)),
      entry("gebouw.uitrusting.1.binnen", new BlockPos(-25, 64, 12)),
      entry("gebouw.uitrusting.1.deur", new BlockPos(-25, 64, 17)),
      entry("gebouw.uitrusting.1.doos.1", new BlockPos(-30, 63, 8)),
      entry("gebouw.uitrusting.1.doos.2", new BlockPos(-20, 76, 16)),
      entry("gebouw.veilinghuis.1.binnen", new BlockPos(41, 64, 47)),
      entry("gebouw.veilinghuis.1.deur", new BlockPos(33, 64, 47)),
      entry("gebouw.veilinghuis.1.doos.1", new BlockPos(34, 63, 40)),
      entry("gebouw.veilinghuis.1.doos.2", new BlockPos(48, 80, 54)),
      entry("geheim_hoedenschat", new BlockPos(-318, 96, 59)),
      entry("geheim_schildpad", new BlockPos(524, 76, 722)),
      entry("geheim_slaapheuvel", new BlockPos(300, 69, 296)),
      entry("geheim_slaapheuvel_ingang", new BlockPos(300, 69, 266)),
      entry("geheim_tempelkamer", new BlockPos(311, 152, -416)),
      entry("geheim_tempelkamer_muur", new BlockPos(317, 152, -416)),
      entry("geheim_vuurtorenkelder", new BlockPos(-470, 87, 935)),
      entry("geheim_waterval", new BlockPos(-470, 71, 0)),
      entry("grot_ingangen.1", new BlockPos(-300, 90, -220)),
      entry("grot_ingangen.2", new BlockPos(-420, 83, -300)),
      entry("grot_ingangen.3", new BlockPos(-180, 111, -360)),
      entry("grot_knopen.N1", new BlockPos(-320, 46, -300)),
      entry("grot_knopen.N2", new BlockPos(-400, 41, -380)),
      entry("grot_knopen.N3", new BlockPos(-260, 44, -420)),
      entry("grot_knopen.N4", new BlockPos(-460, 41, -470)),
      entry("guhpoort", new BlockPos(0, 64, 82)),
      entry("haven_kamp_z1_vertrek", new BlockPos(-229, 87, 1008)),
      entry("haven_pakhuis", new BlockPos(103, 65, 520)),
      entry("haven_plein", new BlockPos(90, 65, 470)),
      entry("haven_z1_kamp_vertrek", new BlockPos(30, 65, 470)),
      entry("haven_z1_z2_bord", new BlockPos(147, 127, -647)),
      entry("haven_z1_z2_eind", new BlockPos(150, 127, -656)),
      entry("haven_z1_z2_mast", new BlockPos(155, 139, -656)),
      entry("haven_z1_z2_plein", new BlockPos(150, 127, -598)),
      entry("haven_z1_z2_vertrek", new BlockPos(150, 127, -657)),
      entry("hendelkamer.centrum", new BlockPos(330, 152, -436)),
      entry("hendelkamer.hendels.1", new BlockPos(322, 152, -441)),
      entry("hendelkamer.hendels.2", new BlockPos(326, 152, -441)),
      entry("hendelkamer.hendels.3", new BlockPos(334, 152, -441)),
      entry("hendelkamer.hendels.4", new BlockPos(338, 152, -441)),
      entry("hendelkamer.hints.1", new BlockPos(338, 157, -446)),
      entry("hendelkamer.hints.2", new BlockPos(334, 157, -446)),
      entry("hendelkamer.hints.3", new BlockPos(326, 157, -446)),
      entry("hendelkamer.hints.4", new BlockPos(322, 157, -446)),
      entry("hendelkamer.plaat", new BlockPos(330, 152, -444)),
      entry("hoed_hoeko", new BlockPos(104, 118, -88)),
      entry("hoed_hoekw", new BlockPos(-104, 116, -76)),
      entry("hoed_noordo", new BlockPos(40, 120, -94)),
      entry("hoed_noordw", new BlockPos(-34, 128, -92)),
      entry("hoed_oost", new BlockPos(66, 154, -36)),
      entry("hoed_tempel", new BlockPos(0, 174, -42)),
      entry("hoed_west", new BlockPos(-66, 144, -30)),
      entry("hoed_zuido", new BlockPos(78, 130, 32)),
      entry("hoed_zuidw", new BlockPos(-78, 122, 32)),
      entry("hoedenpad_elitenest", new BlockPos(-409, 115, 180)),
      entry("hoedenpad_netwerk.hoeden.1", new BlockPos(-428, 106, 165)),
      entry("hoedenpad_netwerk.hoeden.10", new BlockPos(-352, 111, 201)),
      entry("hoedenpad_netwerk.hoeden.11", new BlockPos(-351, 104, 105)),
      entry("hoedenpad_netwerk.hoeden.12", new BlockPos(-343, 114, 142)),
      entry("hoedenpad_netwerk.hoeden.13", new BlockPos(-343, 96, 54)),
      entry("hoedenpad_netwerk.hoeden.14", new BlockPos(-332, 112, 166)),
      entry("hoedenpad_netwerk.hoeden.2", new BlockPos(-409, 115, 180)),
      entry("hoedenpad_netwerk.hoeden.3", new BlockPos(-392, 100, 151)),
      entry("hoedenpad_netwerk.hoeden.4", new BlockPos(-389, 110, 212)),
      entry("hoedenpad_netwerk.hoeden.5", new BlockPos(-377, 107, 191)),
      entry("hoedenpad_netwerk.hoeden.6", new BlockPos(-373, 113, 120)),
      entry("hoedenpad_netwerk.hoeden.7", new BlockPos(-369, 102, 82)),
      entry("hoedenpad_netwerk.hoeden.8", new BlockPos(-368, 111, 228)),
      entry("hoedenpad_netwerk.hoeden.9", new BlockPos(-360, 102, 159)),
      entry("hoedenpad_schat_kist", new BlockPos(-317, 96, 59)),
      entry("hoedenpad_top_holle_steel", new BlockPos(-314, 112, 131)),
      entry("hoedenpad_top_wenteltrap", new BlockPos(-421, 110, 199)),
      entry("hoedenpad_top_wortelpad", new BlockPos(-393, 100, 130)),
      entry("hoedenpad_trap_holle_steel", new BlockPos(-319, 66, 127)),
      entry("hoedenpad_trap_wenteltrap", new BlockPos(-428, 71, 196)),
      entry("hoedenpad_trap_wortelpad", new BlockPos(-395, 69, 135)),
      entry("hoedenpad_uitkijkhut_1", new BlockPos(-389, 110, 212)),
      entry("hoedenpad_uitkijkhut_2", new BlockPos(-373, 113, 120)),
      entry("hoedenpad_uitkijkhut_3", new BlockPos(-332, 112, 166)),
      entry("hoedenpad_wezen_1", new BlockPos(-426, 106, 165)),
      entry("hoedenpad_wezen_10", new BlockPos(-341, 96, 54)),
      entry("hoedenpad_wezen_2", new BlockPos(-390, 100, 151)),
      entry("hoedenpad_wezen_3", new BlockPos(-375, 107, 191)),
      entry("hoedenpad_wezen_4", new BlockPos(-367, 102, 82)),
      entry("hoedenpad_wezen_5", new BlockPos(-366, 111, 228)),
      entry("hoedenpad_wezen_6", new BlockPos(-358, 102, 159)),
      entry("hoedenpad_wezen_7", new BlockPos(-350, 111, 201)),
      entry("hoedenpad_wezen_8", new BlockPos(-349, 104, 105)),
      entry("hoedenpad_wezen_9", new BlockPos(-341, 114, 142)),
      entry("hoedhupperwei", new BlockPos(520, 73, 300)),
      entry("kampvuur_druipgrotten_1", new BlockPos(-260, 98, -311)),
      entry("kampvuur_druipgrotten_2", new BlockPos(-468, 99, -460)),
      entry("kampvuur_druipgrotten_3", new BlockPos(-180, 74, -488)),
      entry("kampvuur_haven", new BlockPos(100, 65, 452)),
      entry("kampvuur_kamp", new BlockPos(-384, 87, 1025)),
      entry("kampvuur_klodderweide_1", new BlockPos(240, 69, -126)),
      entry("kampvuur_klodderweide_2", new BlockPos(418, 73, 198)),
      entry("kampvuur_klodderweide_3", new BlockPos(489, 65, -81)),
      entry("kampvuur_sporenwoud_1", new BlockPos(-228, 65, 17)),
      entry("kampvuur_sporenwoud_2", new BlockPos(-436, 72, 224)),
      entry("kampvuur_sporenwoud_3", new BlockPos(-300, 72, 348)),
      entry("kampvuur_vuurtoren", new BlockPos(-457, 92, 946)),
      entry("kampvuur_zwamtempel_1", new BlockPos(138, 79, -236)),
      entry("kampvuur_zwamtempel_2", new BlockPos(225, 85, -346)),
      entry("kampvuur_zwamtempel_trap", new BlockPos(318, 152, -381)),
      entry("kampvuur_zwamzoet", new BlockPos(-14, 64, 58)),
      entry("knuffel_1", new BlockPos(-452, 89, 952)),
      entry("knuffel_10", new BlockPos(326, 150, -374)),
      entry("knuffel_2", new BlockPos(-354, 86, 1040)),
      entry("knuffel_3", new BlockPos(-36, 64, 33)),
      entry("knuffel_4", new BlockPos(70, 64, -70)),
      entry("knuffel_5", new BlockPos(116, 65, 466)),
      entry("knuffel_6", new BlockPos(300, 69, 250)),
      entry("knuffel_7", new BlockPos(470, 75, 185)),
      entry("knuffel_8", new BlockPos(-400, 72, -100)),
      entry("knuffel_9", new BlockPos(-300, 90, -226)),
      entry("kristalkamer", new BlockPos(-490, 46, -520)),
      entry("lichtstralen.1", LICHTSTRALEN.get(0)),
      entry("lichtstralen.2", LICHTSTRALEN.get(1)),
      entry("lichtstralen.3", LICHTSTRALEN.get(2)),
      entry("lichtstralen.4", LICHTSTRALEN.get(3)),
      entry("lichtstralen.5", LICHTSTRALEN.get(4)),
      entry("lichtstralen.6", LICHTSTRALEN.get(5)),
      entry("lichtzwamkamer.centrum", new BlockPos(330, 152, -415)),
      entry("lichtzwamkamer.lichtzwammen.1", new BlockPos(322, 152, -421)),
      entry("lichtzwamkamer.lichtzwammen.2", new BlockPos(326, 152, -424)),
      entry("lichtzwamkamer.lichtzwammen.3", new BlockPos(330, 152, -425)),
      entry("lichtzwamkamer.lichtzwammen.4", new BlockPos(334, 152, -424)),
      entry("lichtzwamkamer.lichtzwammen.5", new BlockPos(338, 152, -421)),
      entry("lift_oost_top", new BlockPos(52, 151, -42)),
      entry("lift_oost_voet", new BlockPos(50, 64, -42)),
      entry("lift_tempel_top", new BlockPos(0, 171, -20)),
      entry("lift_tempel_voet", new BlockPos(0, 64, -18)),
      entry("lift_west_top", new BlockPos(-52, 141, -33)),
      entry("lift_west_voet", new BlockPos(-50, 64, -33)),
      entry("luchtschip_bel", new BlockPos(-235, 87, 1008)),
      entry("luchtschip_haven_bel", new BlockPos(86, 65, 488)),
      entry("luchtschip_haven_kapitein", new BlockPos(86, 65, 491)),
      entry("luchtschip_haven_landing", new BlockPos(92, 65, 484)),
      entry("luchtschip_haven_mast_top", new BlockPos(92, 115, 500)),
      entry("luchtschip_kapitein", new BlockPos(-235, 87, 1010)),
      entry("mika_aanwijzing_1", new BlockPos(-28, 64, 50)),
      entry("mika_aanwijzing_2", new BlockPos(108, 65, 520)),
      entry("mika_aanwijzing_3", new BlockPos(-380, 64, 60)),
      entry("mika_aanwijzing_4", new BlockPos(-487, 46, -520)),
      entry("mika_aanwijzing_5", new BlockPos(77, 154, -36)),
      entry("mika_spion_kraam", new BlockPos(-28, 64, 52)),
      entry("naaldtrap_druipspits", new BlockPos(-97, 108, -497)),
      entry("naaldtrap_haventand", new BlockPos(155, 67, 368)),
      entry("naaldtrap_klodderkijk", new BlockPos(508, 74, -234)),
      entry("naaldtrap_slijmnaald", new BlockPos(450, 72, 372)),
      entry("naaldtrap_zwamnaald", new BlockPos(-497, 73, -39)),
      entry("npc_mopje", new BlockPos(-400, 41, -380)),
      entry("ordetempel_altaar", new BlockPos(0, 177, -47)),
      entry("ordetempel_binnen", new BlockPos(0, 177, -44)),
      entry("ordetempel_zijdeur", new BlockPos(14, 177, -44)),
      entry("ordetent", new BlockPos(-384, 87, 991)),
      entry("plein", new BlockPos(0, 64, 59)),
      entry("poorten.1", new BlockPos(328, 152, -405)),
      entry("poorten.2", new BlockPos(328, 152, -426)),
      entry("poorten.3", new BlockPos(328, 152, -447)),
      entry("poorten.4", new BlockPos(328, 152, -474)),
      entry("quest_dobber_hoed", new BlockPos(-444, 87, 955)),
      entry("quest_tuba", new BlockPos(-467, 68, 330)),
      entry("questbord", new BlockPos(-7, 64, 31)),
      entry("ridder_druipgrotten_1", new BlockPos(-258, 98, -309)),
      entry("ridder_druipgrotten_2", new BlockPos(-466, 99, -458)),
      entry("ridder_druipgrotten_3", new BlockPos(-178, 74, -486)),
      entry("ridder_klodderweide_1", new BlockPos(242, 69, -124)),
      entry("ridder_klodderweide_2", new BlockPos(420, 73, 200)),
      entry("ridder_klodderweide_3", new BlockPos(491, 65, -79)),
      entry("ridder_sporenwoud_1", new BlockPos(-226, 65, 19)),
      entry("ridder_sporenwoud_2", new BlockPos(-434, 72, 226)),
      entry("ridder_sporenwoud_3", new BlockPos(-298, 72, 350)),
      entry("ridder_zwamtempel_1", new BlockPos(140, 79, -234)),
      entry("ridder_zwamtempel_2", new BlockPos(227, 85, -344)),
      entry("ridderzaal.centrum", new BlockPos(330, 152, -460)),
      entry("ridderzaal.spawns.1", new BlockPos(320, 152, -469)),
      entry("ridderzaal.spawns.2", new BlockPos(330, 152, -471)),
      entry("ridderzaal.spawns.3", new BlockPos(340, 152, -469)),
      entry("ridderzaal.spawns.4", new BlockPos(318, 152, -458)),
      entry("ridderzaal.spawns.5", new BlockPos(342, 152, -458)),
      entry("rondvlucht_schip", new BlockPos(-237, 106, 763)),
      entry("rustende_ridders", new BlockPos(-27, 64, 79)),
      entry("rustende_ridders_binnen", new BlockPos(-27, 64, 73)),
      entry("schildpad_eiland", new BlockPos(520, 76, 720)),
      entry("slaapheuvel", new BlockPos(300, 96, 300)),
      entry("stal.binnen", new BlockPos(-149, 65, -4)),
      entry("stal.deur", new BlockPos(-143, 65, -4)),
      entry("stal.wei", new BlockPos(-146, 65, 25)),
      entry("steiger_eind", KAMP_LANDING),
      entry("tempeltje", new BlockPos(-436, 94, 1065)),
      entry("terugportaal_haven", new BlockPos(111, 65, 474)),
      entry("terugportaal_kamp", new BlockPos(-384, 65, 1155)),
      entry("terugportaal_zwamzoet", new BlockPos(-43, 64, 30)),
      entry("training", new BlockPos(-322, 87, 981)),
      entry("uitkijk_druipspits", new BlockPos(-100, 190, -510)),
      entry("uitkijk_haventand", new BlockPos(160, 134, 380)),
      entry("uitkijk_hoedtop", new BlockPos(-10, 174, -16)),
      entry("uitkijk_klodderkijk", new BlockPos(520, 147, -240)),
      entry("uitkijk_slijmnaald", new BlockPos(460, 142, 380)),
      entry("uitkijk_zwamnaald", new BlockPos(-510, 153, -40)),
      entry("vijver", new BlockPos(-330, 87, 1069)),
      entry("vuurtoren_top", new BlockPos(-468, 125, 932)),
      entry("waterval", new BlockPos(-470, 71, 12)),
      entry("zwamtempel_voorhal", new BlockPos(330, 152, -398)));

  /** Geeft de plek bij deze sleutel, of {@code null} als die onbekend is. */
  public static BlockPos plek(String id) {
    // Returns the map's value for an exact, case-sensitive key such as gebouw.huis.3.deur or
    // poorten.2. Keys mix dots and underscores, so a near miss gives null rather than a similar
    // entry. A null id throws NullPointerException instead of returning null, because maps from
    // Map.ofEntries reject null in get. Values may repeat: hoedenpad_elitenest equals
    // hoedenpad_netwerk.hoeden.2. Each ridder_ key also lies 2 blocks further in x and z than the
    // kampvuur_ key with the same suffix, so (-260, 98, -311) becomes (-258, 98, -309). A repeated
    // key, unlike a repeated value, makes Map.ofEntries throw IllegalArgumentException while the
    // class initialises.
    return ALLE.get(id);
  }
}

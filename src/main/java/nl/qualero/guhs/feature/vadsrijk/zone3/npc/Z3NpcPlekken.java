/*
 * Builds the fixed world positions for zone 3: NPC spots, points of interest, area goals,
 * campfires, boss spots, secrets and the camera paths of the story scenes. Each position is first
 * looked up by id in Z3WereldPlekken, and when that returns null it falls back to a map coordinate
 * that v2 shifts into the world. All maps and arrays are filled once, in the order of the static
 * block, when the class is initialised. Later entries read earlier ones (POI, PLEIN, NEST), so
 * that order must be kept. The ride path along the trunk comes from a stored world path when one
 * exists, otherwise from a spiral shaped by the trunk radius function rStam, and the ride camera
 * points are sampled from that path.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;

/**
 * Alle vaste posities voor de npc's en de verhalen van zone 3.
 *
 * Elke plek komt uit de wereldplaatsing van {@link Z3WereldPlekken}, anders uit een vaste
 * kaartplek.
 */
public final class Z3NpcPlekken {

    /** Oorsprong van de vaste kaartplekken die naar de wereld worden verschoven. */
    public static final int V2_X = 2300;

    /**
     * Z origin of the map coordinates; because it is 0, a map z needs no shift before TZ is added.
     */
    public static final int V2_Z = 0;

    /** Midden van de stam in de wereld. */
    public static final int TX = 1404;

    /**
     * Together with TX, this is the trunk centre: v2 moves the map origin (V2_X, V2_Z) onto it,
     * and rit measures outward directions from it.
     */
    public static final int TZ = -576;

    /**
     * Returns the placed world position for id straight from Z3WereldPlekken, or null when there
     * is none; code here goes through wereldOrDefault to get a non-null position.
     */
    @Nullable
    public static BlockPos wereld(String id) {
        return Z3WereldPlekken.plek(id);
    }

    /** Wereldplek, valt de id weg dan de bekende kaartplek. */
    static BlockPos wereldOrDefault(String id, int x, int y, int z) {
        // Only a null from the world lookup selects the fallback; a found position is returned as
        // it is, and the map coordinates x, y, z are then ignored.
        BlockPos b = wereld(id);
        return b != null ? b : v2(x, y, z);
    }

    /**
     * Shifts a map coordinate into the world: x moves by TX - V2_X = -896, z moves by TZ = -576,
     * and y is kept. For example, the PLEIN fallback (2292, 167, 51) becomes (1396, 167, -525),
     * and the map origin (2300, y, 0) lands on the trunk centre (1404, y, -576).
     */
    public static BlockPos v2(int x, int y, int z) {
        return new BlockPos(x - V2_X + TX, y, z - 0 + TZ);
    }

    /**
     * Same shift for exact points, used for camera positions; no block centring is added, so
     * v2(2300.0, 140.0, 0.0) is exactly (1404.0, 140.0, -576.0).
     */
    public static Vec3 v2(double x, double y, double z) {
        return new Vec3(x - V2_X + TX, y, z - 0.0 + TZ);
    }

    /**
     * The horizontal offset (dx, dz) is added after the choice, so it applies to a world position
     * and a fallback alike; the height is never changed. For example, ("plein", -3, 4, ...) puts
     * an NPC three blocks toward negative x and four toward positive z of the square.
     */
    static BlockPos wereldOffset(String id, int dx, int dz, int x, int y, int z) {
        return wereldOrDefault(id, x, y, z).offset(dx, 0, dz);
    }

    // Straal van de stam op hoogte y en hoek th.

    static double rStam(double y, double th) {
        // The base radius shrinks linearly from 36 at y 90 or below to 28 at y 290 or above; at y
        // 190 the clamped factor is 0.5, which gives 32.
        double basis = 36.0 - 8.0 * Math.max(0.0, Math.min(1.0, (y - 90.0) / 200.0));
        // Seven lobes around the trunk: the squared term runs from 0.01 (0.1 squared) between
        // lobes to 1.0 at a lobe centre, where 7 * (th - 0.3) is a multiple of 2π.
        double lob = Math.pow(0.55 + 0.45 * Math.cos(7.0 * (th - 0.3)), 2.0);
        // Flared foot: at a lobe centre it adds the full 30 at or below y 74 (RIJ_Y0 - 8), then
        // shrinks by a factor e every 14 blocks, so about 11 is left at y 88.
        double voet = 30.0 * Math.exp(-Math.max(0.0, y - (RIJ_Y0 - 8.0)) / 14.0) * lob;
        // Ribbing that changes the radius by at most 7 percent up or down; the y terms make the
        // ribs twist with height.
        double rib = 1.0 + 0.045 * Math.sin(11.0 * th + y / 26.0) + 0.025 * Math.sin(23.0 * th - y / 15.0);
        return (basis + voet) * rib;
    }

    /**
     * Ride path spiral: it starts at height 82, rises 34 blocks per full turn and ends at 232.
     */
    public static final double RIJ_Y0 = 82.0;
    public static final double RIJ_STIJG = 34.0;
    public static final double RIJ_EIND = 232.0;
    public static final double RIJ_BREED = 9.0;
    public static final double HONING_Y = 166.0;

    /**
     * Returns a new list on each call. It is never empty, because a stored path needs at least two
     * entries and the spiral always yields at least its first point.
     */
    public static List<Vec3> rijpad() {
        List<Vec3> l = new ArrayList<>();
        // De wereldplaatsing is leidend; zonder pad uit de wereld geldt de spiraal eronder.
        int[][] kaart = Z3WereldPlekken.PADEN.get("rijpad");
        // Only the first entry is checked for three values; x and z get 0.5 added so points stand
        // at block centres, while y is used as stored.
        if (kaart != null && kaart.length > 1 && kaart[0].length >= 3) {
            for (int[] q : kaart) l.add(new Vec3(q[0] + 0.5, q[1], q[2] + 0.5));
            return l;
        }
        // Start angle of the spiral, in radians, as th0 + 2πt below shows.
        double th0 = -1.385996758936674;
        // (232 - 82) / 34 gives about 4.41 turns.
        double slagen = (RIJ_EIND - RIJ_Y0) / RIJ_STIJG;
        // The point count spaces points about 3 blocks apart on a circle of radius 42: 4.41 * 2π *
        // 42 / 3 is about 388.1, truncated to 388, which gives 389 points with both ends included.
        int n = (int) (slagen * 2 * Math.PI * 42.0 / 3.0);
        for (int i = 0; i <= n; i++) {
            // t runs from 0 to the full number of turns, so th gains 2π per turn and lev climbs
            // from RIJ_Y0 to RIJ_EIND.
            double t = slagen * i / n;
            double th = th0 + 2 * Math.PI * t;
            double lev = RIJ_Y0 + RIJ_STIJG * t;
            // The radius is sampled at an angle shifted back by lev / 160, and -2.5 + 0.5 + 3.75
            // places the path a net 1.75 blocks outside that surface.
            double r = rStam(lev, th - lev / 160.0) - 2.5 + 0.5 + 3.75;
            // Rounds lev + 1 down to a half block, and the small epsilon stops exact halves from
            // dropping through float error: lev 82.3 gives 83.0 and lev 82.6 gives 83.5.
            double stand = Math.floor(2.0 * (lev + 1.0) + 1e-6) / 2.0;
            // The spiral is centred on the literals 1404 and -576, the same values as TX and TZ.
            l.add(new Vec3(1404.0 + r * Math.cos(th), stand, -576.0 + r * Math.sin(th)));
        }
        return l;
    }

    /** Ligt (x, z) in zone 3? */
    public static boolean zone3(double x, double z) {
        // The zone test is left wholly to Z3WereldPlekken.
        return Z3WereldPlekken.inZone3(x, z);
    }

    /**
     * Holds only static data, so it is never instantiated.
     */
    private Z3NpcPlekken() {}

    /**
     * These static finals are set in declaration order before the static block runs, so the block,
     * GEBIED_DOEL, KAMPVUUR and OPENING_ANKER can read them.
     */
    public static final BlockPos PLEIN = wereldOrDefault("plein", 2292, 167, 51);

    public static final BlockPos DOK = wereldOrDefault("dok_landing", 2215, 167, -88);

    public static final BlockPos HONINGLIFT_BOVEN = wereldOrDefault("honinglift_boven", 2405, 167, 53);

    public static final BlockPos HONINGLIFT_BENEDEN = wereldOrDefault("honinglift_onder", 2405, 70, 59);

    /**
     * Insertion-ordered maps, so iteration follows the order of the static block; putting a
     * repeated id replaces its position but keeps its original place in the order.
     */
    public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    public static final int POI_STRAAL = 6;

    public static final int POI_HOOGTE = 8;

    public static final int VIND_STRAAL = 4;

    public static final int VIND_HOOGTE = 4;

    /** Gebied-id → doelplek in dat gebied. */
    public static final Map<String, BlockPos> GEBIED_DOEL = new LinkedHashMap<>();

    /** Gebied-id → het kampvuur bij dat gebied. */
    public static final Map<String, BlockPos> KAMPVUUR = new LinkedHashMap<>();

    /** Baas-id → plek van de baas. */
    public static final Map<String, BlockPos> BAAS = new LinkedHashMap<>();

    /**
     * Registers or replaces an NPC position; being package-private, only code in this package can
     * add entries.
     */
    static void npc(String id, BlockPos b) {
        NPC.put(id, b);
    }

    static void poi(String id, BlockPos b) {
        POI.put(id, b);
    }

    /**
     * Looks up a POI by id and returns null when the static block registered no such id.
     */
    @Nullable
    public static BlockPos poi(String id) {
        return POI.get(id);
    }

    /**
     * Een rechthoekig gebied (x/z-grenzen) met een niveaubereik; stad geeft aan of het een stad is.
     */
    public record Gebied(String id, int minX, int minZ, int maxX, int maxZ, int minLv, int maxLv, boolean stad) {}

    /**
     * Immutable and ordered. The two rectangles share ground: the werf rectangle lies inside the
     * ring in z and in x up to 1727, so a point can fall in both.
     */
    public static final List<Gebied> GEBIEDEN = List.of(
            new Gebied("z3_zeppelinwerf", 1560, -922, 1750, -732, 38, 40, false),
            new Gebied("z3_ring", 1024, -1024, 1727, -129, 30, 50, false));

    public static final Map<String, BlockPos> KNUFFEL = new LinkedHashMap<>();

    public static final Map<String, BlockPos> AANWIJZING = new LinkedHashMap<>();

    public static final Map<String, BlockPos> SCHAT = new LinkedHashMap<>();

    public static final Map<String, BlockPos> RELIEF = new LinkedHashMap<>();

    public static final Map<String, BlockPos> KUIKEN = new LinkedHashMap<>();

    public static final Map<String, BlockPos> LICHTJE = new LinkedHashMap<>();

    // Camerapunten en ankers van de scènes.
    public static final Vec3[] OPENING;
    /**
     * OPENING holds twelve camera points and OPENING_T six times; every second OPENING point has
     * map x 2300, which v2 maps onto the trunk centre line x 1404.
     */
    public static final int[] OPENING_T;
    public static final BlockPos[] OPENING_ANKER;
    public static final Vec3 OGEN;
    public static final Vec3 ZEPPELIN_VAN;
    public static final Vec3 ZEPPELIN_NAAR;
    public static final Vec3[] BAM;
    public static final Vec3 NEST;
    public static final Vec3[] NEST_SCENE;
    public static final Vec3[] NEST_DRAAK;
    public static final Vec3 PELSZAAL;
    public static final Vec3 KWASTGAT;
    public static final Vec3[] FLASH_F1;
    public static final Vec3 EI;
    public static final Vec3[] RIT;
    public static final Vec3[] RIT_DRAAK;
    public static final Vec3[] FINALE;
    public static final Vec3 HOOGVADS;
    /**
     * OOST_TOREN and BALKON are private bases, used only to derive F2_OOST and CLIFFHANGER in the
     * static block.
     */
    private static final Vec3 OOST_TOREN;
    public static final Vec3[] F2_OOST;
    public static final Vec3 TROON;
    public static final Vec3[] FLASH_F2;
    private static final Vec3 BALKON;
    public static final Vec3[] CLIFFHANGER;
    public static final Vec3[] VLUCHT;

    static {
        // Het dok
        npc("z3_kapitein", wereldOrDefault("dok_kapitein", 1685, 239, -3));

        // Het plein
        npc("z3_raatje", wereldOrDefault("npc_raatje_plein", 1823, 239, -8));

        // Nestkapel, pluimstal en cafe
        npc("z3_wasja", wereldOrDefault("gebouw.nestkapel.npc", 1794, 182, -6));
        npc("z3_veertje", wereldOrDefault("gebouw.pluimstal.npc", 1973, 236, 43));
        npc("z3_cafe", wereldOrDefault("gebouw.cafe.npc", 1871, 182, -6));

        // De winkels
        npc("z3_jager", wereldOrDefault("gebouw.jagershut.npc", 1715, 214, -18));
        npc("z3_smid", wereldOrDefault("gebouw.smid.npc", 1887, 212, -26));
        npc("z3_juwelier", wereldOrDefault("gebouw.juwelier.npc", 1859, 222, 19));
        npc("z3_winkel", wereldOrDefault("gebouw.drankjes.npc", 1841, 218, -25));
        npc("z3_wapens", wereldOrDefault("gebouw.uitrusting.npc", 1807, 214, 18));
        npc("z3_kleermaker", wereldOrDefault("gebouw.algemeen.npc", 1779, 224, -22));
        npc("z3_markt", wereldOrDefault("npc_kraam_3n", 1877, 239, -18));

        // Pluimstal en honinglift
        npc("z3_stalguh", wereldOrDefault("gebouw.pluimstal.voer", 1983, 236, 43));
        // The lift helper stands two blocks along x and two along z from the upper lift stop, or
        // from its fallback (1907, 239, 24).
        npc("z3_liftguh", wereldOffset("honinglift_boven", 2, 2, 1907, 239, 24));

        // De opa bij het knuffelbeeld
        npc("z3_opa_bast", wereldOffset("knuffelbeeld", 2, 3, 1829, 239, -2));

        npc("z3_zoemer", wereldOffset("plein", -3, 4, 1839, 239, -10));

        npc("z3_honingbij", wereldOrDefault("npc_kraam_1z", 1901, 239, 13));
        npc("z3_raatwever", wereldOrDefault("gebouw.woning_5.npc", 1733, 230, 20));
        npc("z3_bloesem", wereldOffset("bloesemboompje", 2, 2, 1751, 239, 9));

        npc("z3_druppel", wereldOrDefault("gebouw.cafe.podium", 1870, 182, 2));
        npc("z3_lampion", wereldOrDefault("gebouw.woning_2.npc", 2262, 167, 46));

        // Imkers in de woningen en de kuikenhoeder
        npc("z3_imker_1", wereldOrDefault("gebouw.woning_1.npc", 1911, 216, 21));
        npc("z3_imker_2", wereldOrDefault("gebouw.woning_3.npc", 1869, 228, -28));
        npc("z3_imker_3", wereldOrDefault("gebouw.woning_6.npc", 1823, 230, -26));
        npc("z3_kuikenhoeder", wereldOrDefault("pluimstal_oefenbaan", 1943, 236, 66));

        // Kinderen bij de kramen
        npc("z3_kind_1", wereldOrDefault("npc_kraam_2z", 1889, 239, 12));
        npc("z3_kind_2", wereldOrDefault("npc_kraam_4z", 1865, 239, 12));

        // Bij het questbord
        npc("z3_postguh", wereldOffset("questbord", 2, 2, 1841, 239, -5));

        npc("z3_bladwachter", wereldOffset("kampvuur_kruin_1", -2, -2, 2399, 230, 42));

        // Hangnest, schorsstad en mosvoet
        npc("z3_lusje", wereldOrDefault("hangnest_lusje", 2807, 144, 27));
        npc("z3_herbergier", wereldOrDefault("hangnest_herberg", 2801, 137, 47));
        npc("z3_knoest", wereldOrDefault("npc_oude_knoest", 2258, 129, 37));
        npc("z3_wortelien", wereldOrDefault("mosvoet_burgemeester", 2087, 67, 430));
        npc("z3_molenaar", wereldOffset("mosvoet_waterrad", 2, 0, 2029, 68, 446));
        npc("z3_theeguh", wereldOrDefault("mosvoet_theehuis", 2079, 68, 394));

        // Het hart
        npc("z3_gloei", wereldOffset("kampvuur_hartslag", 2, 2, 2269, 13, 20));
        npc("z3_nestwachter", wereldOrDefault("hart_nestkamer", 2309, 21, 0));

        // The two square guards stand mirrored at dx -6 and +6, both four blocks toward negative z
        // from the square.
        npc("z3_wacht_plein_1", wereldOffset("plein", -6, -4, 1839, 239, -10));
        npc("z3_wacht_plein_2", wereldOffset("plein", 6, -4, 1839, 239, -10));
        npc("z3_wacht_kruin_1", wereldOffset("kampvuur_kruin_2", 2, 2, 2256, 261, -50));
        npc("z3_wacht_kruin_2", wereldOffset("kampvuur_kruin_nest", 2, 2, 2323, 285, 29));
        npc("z3_wacht_tak_1", wereldOffset("kampvuur_tak_west_30", 2, 2, 2568, 225, 5));
        npc("z3_wacht_tak_2", wereldOffset("kampvuur_tak_noordwest_60", 2, 2, 2704, 197, -405));
        npc("z3_wacht_spiraal", wereldOffset("kampvuur_schorsstad_ring4", 2, 2, 2276, 129, 59));
        npc("z3_wacht_wortel_1", wereldOffset("kampvuur_wortelweg_5", 2, 2, 2464, 68, -452));
        npc("z3_wacht_wortel_2", wereldOffset("kampvuur_wortelweg_4", 2, 2, 2772, 66, -84));
        npc("z3_wacht_wortel_3", wereldOffset("kampvuur_wortelweg_3", 2, 2, 2608, 67, 367));
        npc("z3_wacht_wortel_4", wereldOffset("kampvuur_wortelweg_2", 2, 2, 2135, 67, 451));
        npc("z3_wacht_gewelf", wereldOffset("kampvuur_wortelgewelf", 2, 2, 2261, 66, -163));

        // Imkers op de pleinen en reizigers bij de kampen
        npc("z3_imker_raatweide", wereldOffset("raatweide_plein", 2, 1, 2248, 206, 72));
        npc("z3_imker_molenhoek", wereldOffset("molenhoek_plein", 2, 1, 2280, 187, -86));
        npc("z3_reiziger_1", wereldOffset("kamp.1", 2, 0, 2272, 68, 172));
        npc("z3_reiziger_2", wereldOffset("kamp.2", 2, 0, 2137, 62, -79));
        npc("z3_reiziger_3", wereldOffset("kamp.3", -2, 0, 2425, 66, -108));
        // Shares the kampvuur_kruin_1 anchor with z3_bladwachter, but at (+2, -3) instead of (-2,
        // -2), so the two always stand apart.
        npc("z3_reiziger_4", wereldOffset("kampvuur_kruin_1", 2, -3, 2399, 230, 42));
        // Zes npc's op gekozen bruggen; ontbreekt een brug, dan de vaste kaartplek.
        {
            // Each kies value is an index into the world bridge list; when the list is too short
            // for it, the bv fallback at the same position is shifted with v2. With ten bridges,
            // indexes 0, 4, 7 and 9 come from the world, and z3_brug_5 and z3_brug_6 use
            // fallbacks.
            List<BlockPos> brug = Z3WereldPlekken.BRUGGEN;
            int[] kies = {0, 4, 7, 9, 11, 13};
            int[][] bv = {
                {2345, 198, 44}, {2241, 207, 69}, {2287, 188, -89},
                {2360, 167, 33}, {2252, 167, -52}, {2456, 161, -153}};
            for (int i = 0; i < kies.length; i++) {
                npc("z3_brug_" + (i + 1), kies[i] < brug.size()
                        ? brug.get(kies[i]) : v2(bv[i][0], bv[i][1], bv[i][2]));
            }
        }

        // ---- Bezienswaardigheden ----------------------------------------------------------
        POI.put("z3_plein", PLEIN);
        poi("z3_dok", DOK);
        poi("z3_pluimstal", wereldOrDefault("gebouw.pluimstal.binnen", 1973, 237, 34));
        poi("z3_zweefplatform", wereldOrDefault("zweefplatform_1", 2330, 224, 112));
        poi("z3_rijpad_start", wereldOrDefault("rijpad_start", 2319, 84, -42));
        poi("z3_rijpad_eind", wereldOrDefault("rijpad_eind", 2313, 232, 28));
        poi("z3_honingdeur", wereldOrDefault("spiraal_poort_176", 2300, 167, 45));
        poi("z3_schorsstad_vloer", wereldOrDefault("trap_bordes_1", 2285, 81, 14));
        poi("z3_pelstrap", wereldOrDefault("pelszaal_trap_boven", 2288, 81, -18));
        poi("z3_kabelbrug", wereldOrDefault("kabelbrug_begin", 2407, 167, -100));
        poi("z3_nestkapel_balkon", wereldOrDefault("flash_f2_kijkpunt", 2292, 152, -54));
        poi("z3_raattrossen", wereldOrDefault("gebouw.raattros.binnen", 2354, 157, 9));
        poi("z3_vlek_1", wereldOrDefault("grauwe_vlek_1", 2390, 228, 51));
        poi("z3_vlek_2", wereldOrDefault("grauwe_vlek_2", 2246, 259, 44));
        poi("z3_vlek_3", wereldOrDefault("grauwe_vlek_3", 2261, 226, -106));
        poi("z3_zeppelinsteiger", wereldOrDefault("mika_bevel", 2349, 228, -92));
        poi("z3_kruintop", wereldOrDefault("nest_rand", 2296, 294, -13));
        poi("z3_nestsplinter", wereldOrDefault("hartsplinter_2", 2293, 294, 6));
        poi("z3_kale_kruin", wereldOrDefault("arena_kruinroofvogel", 2155, 226, 46));
        poi("z3_hangnest", wereldOrDefault("hangnest_plein", 2351, 199, 70));
        poi("z3_kaaspost_1", wereldOrDefault("kaasschutterpost_1", 2199, 212, -40));
        poi("z3_kaaspost_2", wereldOrDefault("kaasschutterpost_2", 2395, 195, -11));
        poi("z3_kaaspost_3", wereldOrDefault("kaasschutterpost_3", 2232, 212, 107));
        poi("z3_werf", wereldOrDefault("werf_ingang", 2505, 161, -206));
        poi("z3_kajuit", wereldOrDefault("roquefort_kajuit", 2591, 224, -251));
        // Same id and fallback as z3_honingdeur, so both POIs always hold the same position.
        poi("z3_spiraalpoort", wereldOrDefault("spiraal_poort_176", 2300, 167, 45));
        poi("z3_lantaarntoren", wereldOrDefault("lantaarnring_1", 2303, 93, 0));
        // Seven rings at map (2300, 20) with fallback heights from 95 to 155 in steps of 10; ring
        // 3, for example, falls back to world (1404, 115, -556).
        for (int i = 1; i <= 7; i++) {
            poi("z3_ring_" + i, wereldOrDefault(
                    "schorsstad_ring_" + i, 2300, 85 + 10 * i, 20));
        }
        poi("z3_pelszaal", wereldOrDefault("arena_piepvel", 2300, 61, 0));
        poi("z3_capespeld", wereldOrDefault("hartsplinter_4", 2303, 61, 4));
        poi("z3_vingerafdruk", wereldOrDefault("vingerafdruk", 2319, 130, 12));
        poi("z3_mosvoet", wereldOrDefault("mosvoet_plein", 2427, 66, 92));
        poi("z3_ketel_1", wereldOrDefault("schimmelketel_1", 2168, 68, -64));
        poi("z3_ketel_2", wereldOrDefault("schimmelketel_2", 2141, 69, -44));
        poi("z3_wortelpoort", wereldOrDefault("wortelpoort", 2446, 70, 0));
        poi("z3_hartslagzaal", wereldOrDefault("hartslag_zaal", 2352, 23, 0));
        {
            // Fallback lantern positions, read as gl[i - 1] because the ids count from 1.
            int[][] gl = {{2294, 13, -55}, {2294, 13, -46}, {2305, 13, -46}, {2305, 13, -55}};
            for (int i = 1; i <= 4; i++) {
                poi("z3_grotlantaarn_" + i, wereldOrDefault(
                        "hart_grotlantaarn_" + i, gl[i - 1][0], gl[i - 1][1], gl[i - 1][2]));
            }
        }
        poi("z3_hartpoort", wereldOrDefault("hart_poort", 2223, 31, 0));
        // Same id and fallback as the z3_nestwachter NPC, so that NPC stands on this POI.
        poi("z3_nestkamer", wereldOrDefault("hart_nestkamer", 2309, 21, 0));
        // Vijf uitkijkpunten
        poi("z3_uitkijk_kroon", wereldOrDefault("uitkijk_kroon", 2365, 270, 46));
        poi("z3_uitkijk_takpunt", wereldOrDefault("uitkijk_takpunt", 2163, 217, -55));
        poi("z3_uitkijk_spiraal", wereldOrDefault("spiraal_balkon_1", 2256, 109, -16));
        poi("z3_uitkijk_gewelf", wereldOrDefault("uitkijk_wortelgewelf", 2246, 81, -167));
        poi("z3_uitkijk_mast", wereldOrDefault("dok_mast", 2209, 167, -94));

        // ---- Doelplekken per gebied -------------------------------------------------------
        GEBIED_DOEL.put("z3_honingtak", PLEIN);
        GEBIED_DOEL.put("z3_kruinzee", wereldOrDefault("kampvuur_kruin_2", 2256, 261, -50));
        GEBIED_DOEL.put("z3_takkenbanen", wereldOrDefault("pluimpost_westtak", 2234, 209, -24));
        GEBIED_DOEL.put("z3_schorsstad", wereldOrDefault("schorsstad_vloer", 2309, 81, -8));
        GEBIED_DOEL.put("z3_wortelvelden", wereldOrDefault("pluimpost_3", 2199, 66, 144));
        GEBIED_DOEL.put("z3_wortelduister", wereldOrDefault("kampvuur_wortelgang_2", 2368, 38, 6));
        // Reads POI entries filled above. Moved before the POI section, it would store null
        // values, which LinkedHashMap accepts without error.
        GEBIED_DOEL.put("z3_zeppelinwerf", POI.get("z3_werf"));
        GEBIED_DOEL.put("z3_hart", POI.get("z3_hartpoort"));

        // Het kampvuur bij elk gebied.
        KAMPVUUR.put("z3_honingtak", PLEIN);
        KAMPVUUR.put("z3_kruinzee", wereldOrDefault("kampvuur_kruin_1", 2399, 230, 42));
        KAMPVUUR.put("z3_takkenbanen", wereldOrDefault("kampvuur_tak_west_30", 2247, 209, -19));
        KAMPVUUR.put("z3_schorsstad", wereldOrDefault("kampvuur_schorsstad_vloer", 2290, 81, 7));
        KAMPVUUR.put("z3_wortelvelden", wereldOrDefault("kampvuur_mosvoet", 2422, 67, 97));
        KAMPVUUR.put("z3_wortelduister", wereldOrDefault("kampvuur_hartslag", 2360, 25, -14));

        // ---- Bazen: id → plek van de baas --------------------------------------------------
        BAAS.put("z3_zeppelinwerf", POI.get("z3_werf"));
        // Several boss spots reuse POI positions, so moving a POI moves its boss as well.
        BAAS.put("z3_pelszaal", POI.get("z3_pelszaal"));
        BAAS.put("z3_hart", POI.get("z3_hartpoort"));
        BAAS.put("z3_kruintop", POI.get("z3_kruintop"));
        BAAS.put("z3_kale_kruin", POI.get("z3_kale_kruin"));
        BAAS.put("z3_dok_1", wereldOrDefault("arena_taleggio", 2511, 168, -245));
        BAAS.put("z3_dok_2", wereldOrDefault("arena_brokkel", 2551, 192, -291));
        BAAS.put("z3_dok_3", wereldOrDefault("arena_roquefort", 2588, 224, -245));
        BAAS.put("z3_hartzaal_wortelwurger", wereldOrDefault("arena_wortelwurger", 2307, 29, 111));
        BAAS.put("z3_hartzaal_nestwachter", wereldOrDefault("arena_nestwachter", 2377, 29, 80));
        BAAS.put("z3_hartzaal_bleu", wereldOrDefault("arena_baron_bleu", 2411, 29, 11));

        // Geheimen: knuffels, aanwijzingen en schatten
        KNUFFEL.put("knuffel_1", wereldOrDefault("geheim_knuffel_1", 2599, 230, 70));
        KNUFFEL.put("knuffel_2", wereldOrDefault("geheim_knuffel_2", 2099, 253, -120));
        KNUFFEL.put("knuffel_3", wereldOrDefault("geheim_knuffel_3", 2839, 137, 470));
        KNUFFEL.put("knuffel_4", wereldOrDefault("geheim_knuffel_4", 2909, 141, -540));
        KNUFFEL.put("knuffel_5", wereldOrDefault("geheim_knuffel_5", 2179, 215, 300));
        KNUFFEL.put("knuffel_6", wereldOrDefault("geheim_knuffel_6", 1999, 67, 360));
        KNUFFEL.put("knuffel_7", wereldOrDefault("geheim_knuffel_7", 2299, 68, -540));
        KNUFFEL.put("knuffel_8", wereldOrDefault("geheim_knuffel_8", 2729, 66, 420));
        KNUFFEL.put("knuffel_9", wereldOrDefault("geheim_knuffel_9", 2337, 161, 51));
        KNUFFEL.put("knuffel_10", wereldOrDefault("geheim_knuffel_10", 2359, 24, 120));

        // The keys name the clue, while the world ids count 1 to 5 in the same order.
        AANWIJZING.put("rookpotjes", wereldOrDefault("imker_aanwijzing_1", 1847, 239, -12));
        AANWIJZING.put("imkerpak", wereldOrDefault("imker_aanwijzing_2", 1699, 226, 30));
        AANWIJZING.put("koningin", wereldOrDefault("imker_aanwijzing_3", 1739, 196, 8));
        AANWIJZING.put("grauwe_honing", wereldOrDefault("imker_aanwijzing_4", 1853, 239, 12));
        AANWIJZING.put("luik", wereldOrDefault("imker_aanwijzing_5", 1728, 191, 2));

        SCHAT.put("onder_de_tak", wereldOrDefault("geheim_schat_1", 2814, 140, 465));
        SCHAT.put("nesttop", wereldOrDefault("geheim_schat_2", 2299, 286, -78));
        SCHAT.put("schorsstad", wereldOrDefault("geheim_schat_3", 2342, 177, -50));
        SCHAT.put("wortelduister", wereldOrDefault("geheim_schat_4", 2439, 22, 180));
        SCHAT.put("moeras", wereldOrDefault("geheim_schat_5", 1889, 67, 270));

        // De muurverhalen
        RELIEF.put("relief_1", wereldOrDefault("muurverhaal_1", 2235, 81, 9));
        RELIEF.put("relief_2", wereldOrDefault("muurverhaal_2", 2261, 97, 52));
        RELIEF.put("relief_3", wereldOrDefault("muurverhaal_3", 2309, 113, 64));
        RELIEF.put("relief_4", wereldOrDefault("muurverhaal_4", 2352, 129, 38));
        RELIEF.put("relief_5", wereldOrDefault("muurverhaal_5", 2364, 145, -10));
        RELIEF.put("relief_6", wereldOrDefault("muurverhaal_6", 2338, 161, -53));
        RELIEF.put("relief_7", wereldOrDefault("muurverhaal_7", 2290, 177, -65));
        RELIEF.put("relief_8", wereldOrDefault("muurverhaal_8", 2247, 81, -39));

        // The chick keys equal their world ids.
        KUIKEN.put("kuiken_1", wereldOrDefault("kuiken_1", 2160, 264, -87));
        KUIKEN.put("kuiken_2", wereldOrDefault("kuiken_2", 2426, 265, 63));
        KUIKEN.put("kuiken_3", wereldOrDefault("kuiken_3", 2222, 273, 173));
        KUIKEN.put("kuiken_4", wereldOrDefault("kuiken_4", 2344, 271, -197));
        KUIKEN.put("kuiken_5", wereldOrDefault("kuiken_5", 2073, 267, 93));
        KUIKEN.put("kuiken_6", wereldOrDefault("kuiken_6", 2537, 232, 218));

        LICHTJE.put("lichtje_1", wereldOrDefault("boomvolk_lichtje_1", 2245, 100, 36));
        LICHTJE.put("lichtje_2", wereldOrDefault("boomvolk_lichtje_2", 2343, 132, 48));
        LICHTJE.put("lichtje_3", wereldOrDefault("boomvolk_lichtje_3", 2342, 164, -50));
        LICHTJE.put("lichtje_4", wereldOrDefault("boomvolk_lichtje_4", 2245, 84, -37));

        // ---- De opening: camerapunten, tijden en ankers --------------------------------------
        OPENING = new Vec3[] {
                v2(2380.0, 110.0, 95.0),
                v2(2300.0, 140.0, 0.0),
                v2(2410.0, 210.0, 110.0),
                v2(2300.0, 240.0, 0.0),
                v2(2440.0, 320.0, 160.0),
                v2(2300.0, 285.0, 0.0),
                v2(2318.0, 178.0, 98.0),
                v2(2300.0, 167.0, 52.0),
                v2(2370.0, 95.0, 60.0),
                v2(2300.0, 40.0, 0.0),
                v2(2335.0, 24.0, 22.0),
                v2(2300.0, 24.0, -12.0),
        };
        // Six strictly increasing times, starting at 0.
        OPENING_T = new int[] {0, 120, 200, 270, 340, 420};
        // Three anchors (nest rim, square and heartbeat hall), each with the same id and fallback
        // as the matching POI.
        OPENING_ANKER = new BlockPos[] {
                wereldOrDefault("nest_rand", 2296, 294, -13), PLEIN, wereldOrDefault("hartslag_zaal", 2352, 23, 0),
        };
        // Equals the last OPENING point.
        OGEN = v2(2300.0, 24.0, -12.0);

        // De zeppelinvlucht
        ZEPPELIN_VAN = v2(2420.0, 192.0, 130.0);
        // With fallback coordinates, the flight runs from world (1524, 192, -446) to (1304, 188,
        // -546).
        ZEPPELIN_NAAR = v2(2200.0, 188.0, 30.0);

        BAM = new Vec3[] {
                v2(2312.0, 172.0, 84.0),
                v2(2340.0, 186.0, 40.0),
                v2(2290.0, 172.0, 76.0),
                v2(2262.0, 184.0, 32.0),
        };

        // Scènes in het nest
        NEST = Vec3.atBottomCenterOf(wereldOrDefault("nest_eierkuil", 2300, 294, 0));
        // NEST is the bottom centre of the egg pit block, so x and z carry +0.5; the scene points
        // alternate between outside points and points at or just above the pit.
        NEST_SCENE = new Vec3[] {
                NEST.add(26, 14, 26), NEST, NEST.add(10, 30, 40),
                NEST.add(0, 2, 0), NEST.add(-18, 8, 18), NEST.add(0, 3, 0),
        };
        // The last two points differ by only 0.01 in x and 0.3 in z, so they are never identical.
        NEST_DRAAK = new Vec3[] {
                NEST.add(160, 60, -90), NEST.add(40, 30, -20),
                NEST.add(0, 6, 0), NEST.add(0.01, 6, 0.3),
        };

        // De scène in de pelszaal
        PELSZAAL = Vec3.atBottomCenterOf(POI.get("z3_pelszaal"));
        // atCenterOf also raises y by 0.5, unlike the bottom-centre points around it; PELSZAAL
        // depends on the z3_pelszaal POI set earlier in the block.
        KWASTGAT = Vec3.atCenterOf(Z3BazenPlekken.PIEP_KWASTGAT);
        FLASH_F1 = new Vec3[] {
                PELSZAAL.add(9, 4, 10), PELSZAAL.add(0, 1, 0), PELSZAAL.add(-6, 5, -8),
                KWASTGAT, PELSZAAL.add(6, 3, 8), PELSZAAL.add(0, 1.5, 0),
        };

        // Het ei en de rit naar het nest
        EI = Vec3.atBottomCenterOf(wereldOrDefault("ei", 2300, 26, 0));
        // rit() reads NEST, so this call must stay after NEST is assigned; otherwise NEST would
        // still be null and NEST.add would throw.
        RIT = rit();
        // The dragon path ends 20 above the nest and 10 toward negative z.
        RIT_DRAAK = new Vec3[] {
                v2(2520.0, 240.0, 160.0),
                v2(2400.0, 150.0, 80.0),
                v2(2200.0, 230.0, -110.0),
                NEST.add(0, 20, -10),
        };

        // De finale: opstijgen uit het nest.
        FINALE = new Vec3[] {
                NEST.add(9, 4, 9),
                NEST.add(0, 1, 0),
                NEST.add(-14, 8, 4),
                NEST.add(0, 6, 0),
                NEST.add(-8, 16, 4),
                NEST.add(400, 120, 40),
        };
        // With the fallback (3000, 260, 0), the centre is world (2104.5, 260.5, -575.5), and the
        // offset moves it to (2404.5, 320.5, -575.5).
        HOOGVADS = Vec3.atCenterOf(wereldOrDefault("landmark_hoogvads_richting", 3000, 260, 0))
                .add(300, 60, 0);

        // Het oostelijke torentje uit zone 6
        OOST_TOREN = Vec3.atCenterOf(Z6VerhaalPlekken.TOREN_TOP);
        // Reading Z6VerhaalPlekken.TOREN_TOP initialises that class if it has not been yet; the
        // points close in on the tower top from 120 toward negative x and 50 below.
        F2_OOST = new Vec3[] {
                OOST_TOREN.add(-120, -50, 50),
                OOST_TOREN.add(0, -20, 0),
                OOST_TOREN.add(-48, -5, 22), OOST_TOREN.add(0, 4, 0),
        };

        // De troon
        TROON = v2(2990.0, 300.0, -680.0);
        // The flash points circle the throne at world (2094, 300, -1256) within a few blocks.
        FLASH_F2 = new Vec3[] {
                TROON.add(0, 3, 14), TROON.add(0, 2, 0), TROON.add(-3, 2, 6),
                TROON.add(0, 1, -2), TROON.add(4, 4, 4), TROON.add(-6, 1, -6),
        };

        // De cliffhanger bij het balkon.
        BALKON = Vec3.atBottomCenterOf(wereldOrDefault("knuffelbeeld", 2300, 167, 52))
                .add(0, 0, 12);
        // The last point, v2(3800, 330, 0), is world (2904, 330, -576), 1500 blocks along x from
        // the trunk centre on its z line.
        CLIFFHANGER = new Vec3[] {
                BALKON.add(-4, 2, -6), BALKON.add(20, 0, 0), BALKON.add(6, 40, -10),
                v2(3800.0, 330.0, 0.0),
        };
        // The second and fourth points differ only in height (170 and 168), both at the dock
        // fallback map x 2215, z -88.
        VLUCHT = new Vec3[] {
                v2(1960.0, 240.0, -170.0), v2(2215.0, 170.0, -88.0), v2(2110.0, 200.0, -130.0),
                v2(2215.0, 168.0, -88.0), v2(2190.0, 172.0, -100.0), v2(2300.0, 180.0, 0.0),
        };
    }

    /** Camerapunten voor de rit: van het ei door de wortelgang, langs het rijpad omhoog naar het nest. */
    private static Vec3[] rit() {
        // Builds 18 points: four from the egg to the root gate, two for each of four path samples,
        // then six from the path end up to the nest.
        List<Vec3> pad = rijpad();
        List<Vec3> k = new ArrayList<>();
        Vec3 ei = Vec3.atBottomCenterOf(wereldOrDefault("ei", 2300, 26, 0));
        Vec3 gang = Vec3.atBottomCenterOf(wereldOrDefault("kampvuur_wortelgang_1", 2403, 58, 1));
        Vec3 poort = Vec3.atBottomCenterOf(wereldOrDefault("wortelpoort", 2446, 70, 0));
        k.add(ei.add(22, 6, 14));
        k.add(gang);
        k.add(gang.add(-6, 4, 6));
        k.add(poort);
        for (double f : new double[]{0.08, 0.35, 0.60, 0.85}) {
            // The fraction picks an index rounded and clamped to the last one; with the 389-point
            // spiral, 0.08, 0.35, 0.60 and 0.85 give 31, 136, 233 and 330.
            Vec3 q = pad.get((int) Math.min(pad.size() - 1, Math.round(f * (pad.size() - 1))));
            // Van het midden van de stam naar buiten, zodat de camera van opzij kijkt.
            Vec3 uit = new Vec3(q.x - TX - 0.5, 0, q.z - TZ - 0.5).normalize();
            // The outside point, 14 blocks out and 5 up, is added before the path point itself.
            k.add(q.add(uit.scale(14)).add(0, 5, 0));
            k.add(q);
        }
        // rijpad never returns an empty list, so the last index always exists.
        Vec3 eind = pad.get(pad.size() - 1);
        k.add(eind.add(10, 8, 12));
        k.add(Vec3.atBottomCenterOf(wereldOrDefault("wind_mosvoet_kruin_onder", 2274, 233, -72)));
        k.add(Vec3.atBottomCenterOf(wereldOrDefault("wind_lichtkever_kruin_boven", 2333, 284, -20)).add(10, 6, 8));
        // Ends at the nest, then goes to a point 20 out along x and z and 10 up, and returns to
        // the nest.
        k.add(NEST);
        k.add(NEST.add(20, 10, 20));
        k.add(NEST);
        return k.toArray(Vec3[]::new);
    }

}

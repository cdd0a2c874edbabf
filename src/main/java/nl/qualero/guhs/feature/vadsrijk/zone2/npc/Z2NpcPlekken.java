/*
 * Builds fixed tables of zone-2 block positions and camera paths during class initialisation, and
 * other code reads them as public constants and maps. Most positions come from plekOrZone2 or
 * vec3PlekOrZone2. These prefer a named spot from Z2WereldPlekken and fall back to the given
 * coordinates passed through VadsrijkZones. Several maps then go through volgKaart, so a prefixed
 * spot id can override each entry a second time. Static initialisers run in source order, so the
 * later tables of area goals, campfires and bosses copy positions out of POI after its overrides
 * are applied. Camera paths are Vec3 arrays, and many are offsets from one anchor so the whole
 * path moves with that anchor.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/**
 * Alle coördinaten van zone 2: NPC's, kaart-POI's, gebiedsdoelen, kampvuren, bazen,
 * levelgebieden, vindplekken en camerapaden. Waar een wereldplek bekend is, wint die
 * van de vaste fallback-coördinaat.
 */
public final class Z2NpcPlekken {

    private Z2NpcPlekken() {}

    /** Eén zone-2-gebied met bounding box, levelvenster en of het een stad is. */
    public record Gebied(String id, int minX, int minZ, int maxX, int maxZ, int minLv, int maxLv, boolean stad) {}

    /** Zone-2-positie via {@link VadsrijkZones#z2}. */
    static BlockPos zone2Pos(int x, int y, int z) {
        // The literal coordinates from callers go unchanged to VadsrijkZones.z2, and whatever
        // mapping that applies decides the returned position.
        return VadsrijkZones.z2(x, y, z);
    }

    /** Wereldplek op id, anders de vaste zone-2-fallback. */
    static BlockPos plekOrZone2(String id, int x, int y, int z) {
        // A null result means no spot with that id is known. Only then are the coordinates used,
        // so for a known id the numbers a caller passes have no effect.
        BlockPos plek = Z2WereldPlekken.plek(id);
        return plek != null ? plek : zone2Pos(x, y, z);
    }

    /** Vervangt elke waarde in de map door de wereldplek onder voorvoegsel + sleutel, als die bestaat. */
    static void volgKaart(Map<String, BlockPos> map, String voorvoegsel) {
        for (Map.Entry<String, BlockPos> e : map.entrySet()) {
            // Each key is looked up as prefix plus key, for example npcplek.z2_kapitein for the
            // NPC map. setValue changes the entry in place, so keys and LinkedHashMap order stay
            // as inserted and entries without a spot keep their earlier value. It has to run after
            // the last put into its map.
            BlockPos nieuw = Z2WereldPlekken.plek(voorvoegsel + e.getKey());
            if (nieuw != null) e.setValue(nieuw);
        }
    }

    /** Zelfde als {@link #plekOrZone2}, maar als {@link Vec3} op het bodemmidden van de plek. */
    static Vec3 vec3PlekOrZone2(String id, double x, double y, double z) {
        BlockPos plek = Z2WereldPlekken.plek(id);
        // atBottomCenterOf adds 0.5 to x and z and keeps y, so a spot at block (10, 91, -5)
        // becomes (10.5, 91, -5.5). The fallback passes the doubles to z2V as given.
        return plek != null ? Vec3.atBottomCenterOf(plek) : VadsrijkZones.z2V(x, y, z);
    }

    /** Verschuiving die oude burcht-coördinaten naar de huidige ligging brengt. */
    static final Vec3 BURCHT_SCHUIF = new Vec3(854, 0, 1566);

    /** Vloerhoogte van zone 2. */
    static final int VLOER_Y = 91;

    // ---- Sleutelplekken ---------------------------------------------------------------------

    public static final net.minecraft.core.BlockPos PLEIN = plekOrZone2("plein", 0, 91, -2412);
    public static final net.minecraft.core.BlockPos DOK = plekOrZone2("dok_landing", 0, 91, -2244);
    /**
     * Alias of DOK, not a separate lookup, so both names always give the same position.
     */
    public static final net.minecraft.core.BlockPos DOK_AANKOMST = DOK;

    /**
     * The geode middle and gates use zone2Pos only, so no world spot can move them. In the
     * fallback input each gate sits 62 blocks from the middle: east at +x, west at -x, north at
     * -z.
     */
    public static final net.minecraft.core.BlockPos GEODE_MIDDEN = zone2Pos(0, 91, -2400);
    public static final int GEODE_BINNEN = 66;
    public static final net.minecraft.core.BlockPos POORT_OOST = zone2Pos(62, 91, -2400);
    public static final net.minecraft.core.BlockPos POORT_WEST = zone2Pos(-62, 91, -2400);
    public static final net.minecraft.core.BlockPos POORT_NOORD = zone2Pos(0, 91, -2462);
    /** Gondel-instap in het dal. */
    public static final net.minecraft.core.BlockPos GONDEL_BENEDEN = plekOrZone2("gondel_dal", 78, 91, -2466);
    /** Gondel-uitstap op de berg. */
    public static final net.minecraft.core.BlockPos GONDEL_BOVEN = plekOrZone2("gondel_berg", 306, 151, -2616);

    // ---- Quest-NPC's ----------------------------------------------------------------------
    public static final Map<String, net.minecraft.core.BlockPos> NPC = new LinkedHashMap<>();
    static {

        // Entries built with plekOrZone2 can be moved twice. Their own spot id is checked first,
        // then volgKaart with the npcplek. prefix at the end of this block, which wins when both
        // exist.
        NPC.put("z2_kapitein", plekOrZone2("dok_kapitein", -4, 91, -2240));
        NPC.put("z2_cafe", plekOrZone2("npc_cafe", 59, 91, -2344));
        NPC.put("z2_burgemeester", plekOrZone2("npc_burgemeester", 0, 91, -2418));
        // Entries built with zone2Pos have no own spot id, so only an npcplek. spot can replace
        // them.
        NPC.put("z2_kwarts", zone2Pos(17, 91, -2425));
        NPC.put("z2_wacht_plein_west", zone2Pos(-24, 91, -2412));
        NPC.put("z2_wacht_plein_oost", zone2Pos(24, 91, -2412));
        NPC.put("z2_ordemeester", plekOrZone2("npc_kristalkapel", 0, 91, -2474));
        NPC.put("z2_juwelier", plekOrZone2("gebouw.juwelier.npc", -55, 91, -2440));
        NPC.put("z2_smid", plekOrZone2("gebouw.smid.npc", 55, 91, -2440));
        NPC.put("z2_wapenhandelaar", zone2Pos(48, 91, -2437));
        NPC.put("z2_winkelier", plekOrZone2("gebouw.winkel_kandij.npc", 68, 91, -2392));
        NPC.put("z2_breister", plekOrZone2("gebouw.winkel_wantjes.npc", -68, 91, -2392));
        NPC.put("z2_veilingmeester", plekOrZone2("gebouw.bank.npc", -55, 91, -2344));
        NPC.put("z2_schaatsjuf", plekOrZone2("npc_schaatsguh", 13, 91, -2400));
        NPC.put("z2_gondelier", plekOrZone2("npc_gondel", 76, 91, -2465));
        NPC.put("z2_opa_sneeuwbal", zone2Pos(36, 91, -2346));
        NPC.put("z2_bakker", zone2Pos(93, 91, -2392));
        NPC.put("z2_vlokje", zone2Pos(-6, 91, -2404));
        NPC.put("z2_uitvinder", zone2Pos(-52, 91, -2487));
        NPC.put("z2_galmpje", zone2Pos(-14, 91, -2424));
        NPC.put("z2_postguh", zone2Pos(-21, 91, -2302));
        NPC.put("z2_sneeuwpop", zone2Pos(30, 91, -2290));
        NPC.put("z2_kasguh", zone2Pos(-89, 91, -2392));
        NPC.put("z2_winterslaap", zone2Pos(83, 91, -2437));
        NPC.put("z2_poollicht", zone2Pos(-83, 91, -2441));
        // Fixed by zone2Pos rather than taken from the gondel_berg spot that GONDEL_BOVEN uses, so
        // it can move only through npcplek.z2_gondel_boven.
        NPC.put("z2_gondel_boven", zone2Pos(303, 151, -2612));
        NPC.put("z2_berggids", zone2Pos(236, 99, -2334));
        NPC.put("z2_visser", plekOrZone2("npc_ijsvisser", -418, 88, -2261));
        NPC.put("z2_beeldhouwer", zone2Pos(-254, 106, -2444));
        NPC.put("z2_touwtje", zone2Pos(3, 151, -2762));
        NPC.put("z2_prisma", zone2Pos(4, 176, -2846));
        NPC.put("z2_wacht_dok", zone2Pos(-7, 91, -2260));
        NPC.put("z2_wacht_galm_1", zone2Pos(234, 99, -2328));
        NPC.put("z2_wacht_galm_2", zone2Pos(332, 127, -2118));
        NPC.put("z2_wacht_galm_3", zone2Pos(482, 150, -2438));
        NPC.put("z2_wacht_galm_4", zone2Pos(252, 115, -2558));
        NPC.put("z2_wacht_meer_1", zone2Pos(-198, 89, -2118));
        NPC.put("z2_wacht_meer_2", zone2Pos(-558, 96, -2238));
        NPC.put("z2_wacht_meer_3", zone2Pos(-248, 107, -2438));
        NPC.put("z2_wacht_meer_4", zone2Pos(-468, 114, -2498));
        NPC.put("z2_wacht_kloof_1", zone2Pos(-258, 139, -2698));
        NPC.put("z2_wacht_kloof_2", zone2Pos(302, 140, -2700));
        NPC.put("z2_wacht_kloof_3", zone2Pos(26, 132, -2728));
        NPC.put("z2_wacht_kloof_4", zone2Pos(-98, 65, -2772));
        NPC.put("z2_wacht_kloof_5", zone2Pos(-358, 147, -2878));
        NPC.put("z2_wacht_burcht", zone2Pos(14, 163, -2824));
        NPC.put("z2_versteend_zwier", zone2Pos(-380, 85, -2226));
        NPC.put("z2_versteend_snoek", zone2Pos(-334, 85, -2082));
        NPC.put("z2_versteend_pluk", zone2Pos(-520, 87, -2270));
        NPC.put("z2_versteend_ijsje", zone2Pos(-412, 88, -2266));
        NPC.put("z2_schaatser_1", zone2Pos(-3, 91, -2387));
        NPC.put("z2_schaatser_2", zone2Pos(3, 91, -2383));
        NPC.put("z2_sneeuwbal_1", zone2Pos(-10, 91, -2396));
        NPC.put("z2_sneeuwbal_2", zone2Pos(-4, 91, -2392));
        NPC.put("z2_pinguguh_1", zone2Pos(-13, 91, -2405));
        NPC.put("z2_pinguguh_2", zone2Pos(9, 91, -2391));
        NPC.put("z2_pinguguh_3", zone2Pos(10, 91, -2394));
        NPC.put("z2_slee_1", zone2Pos(16, 91, -2304));
        NPC.put("z2_slee_2", zone2Pos(14, 91, -2302));
        NPC.put("z2_marktguh_1", zone2Pos(14, 91, -2388));
        NPC.put("z2_marktguh_2", zone2Pos(6, 91, -2383));
        NPC.put("z2_marktguh_3", zone2Pos(-6, 91, -2383));
        // Runs after every put so that each key, for example npcplek.z2_smid, can override the
        // position chosen above.
        volgKaart(NPC, "npcplek.");
    }

    // ---- Kaart-POI's ------------------------------------------------------------------------
    public static final Map<String, net.minecraft.core.BlockPos> POI = new LinkedHashMap<>();
    static {
        // DOK and PLEIN are static fields declared earlier, so they are already set when this
        // block runs; the same holds for GONDEL_BOVEN below.
        POI.put("z2_dok", DOK);
        POI.put("z2_plein", PLEIN);
        POI.put("z2_schaatsvijver", plekOrZone2("schaatsvijver", 0, 91, -2400));
        POI.put("z2_galmnaald", plekOrZone2("galmwolf_naald", 430, 155, -2320));
        POI.put("z2_naald_do", plekOrZone2("galm_naalden_3", 260, 95, -1980));
        POI.put("z2_naald_re", plekOrZone2("galm_naalden_1", 330, 130, -2200));
        POI.put("z2_naald_mi", plekOrZone2("galm_naalden_4", 420, 165, -2480));
        POI.put("z2_lawinepad", zone2Pos(360, 149, -2430));
        POI.put("z2_sneeuwpophelling", plekOrZone2("galm_lawine_3_voet", 400, 137, -1880));
        POI.put("z2_warmwaterbron", zone2Pos(520, 146, -1960));
        POI.put("z2_gondel_top", GONDEL_BOVEN);
        POI.put("z2_meer_scheur", zone2Pos(-390, 85, -2392));
        POI.put("z2_brug_1", zone2Pos(0, 150, -2765));
        POI.put("z2_brug_2", zone2Pos(-180, 140, -2750));
        POI.put("z2_brug_3", zone2Pos(-430, 138, -2734));
        POI.put("z2_boortoren", plekOrZone2("boortoren_3", 400, 136, -2744));
        POI.put("z2_boortoren_2", plekOrZone2("boortoren_1", -330, 140, -2738));
        POI.put("z2_drakenravijn", plekOrZone2("draak_zadel_kijk", -330, 126, -2582));
        POI.put("z2_boorhal", plekOrZone2("arena_boormeester_deur", -500, 66, -2779));
        POI.put("z2_spiegelpoort", plekOrZone2("deur_spiegelburcht_voor", 0, 176, -2851));
        POI.put("z2_uitkijk_poollicht", zone2Pos(-210, 208, -2930));
        POI.put("z2_kampvuur_galm", plekOrZone2("kampvuur_galmhellingen_1", 232, 99, -2330));
        POI.put("z2_kampvuur_meer", plekOrZone2("kampvuur_knuffelmeer_1", -200, 89, -2120));
        POI.put("z2_kampvuur_kloof", plekOrZone2("kampvuur_splinterkloof_3", 24, 132, -2730));
        POI.put("z2_wolfje", plekOrZone2("kloof_trap_2", -109, 65, -2766));
        // Overrides use the poiplek. prefix, for example poiplek.z2_boorhal. GEBIED_DOEL, KAMPVUUR
        // and BAAS read POI after this block, so they see the overridden values.
        volgKaart(POI, "poiplek.");
    }

    /** Standaard straal en hoogte van een kaart-POI; naalden en uitkijkpunten zijn hoger. */
    public static final double POI_STRAAL = 6, POI_HOOGTE = 10;
    /**
     * hoogteVan uses this for the spires, the galmnaald, the aurora lookout and the dragon ravine;
     * it is three times the default POI height of 10.
     */
    public static final double NAALD_HOOGTE = 30;

    /** Kaart-POI op id, of null. */
    @javax.annotation.Nullable
    public static net.minecraft.core.BlockPos poi(String id) { return POI.get(id); }

    /** Straal van een POI: de galmnaald 9, de rest standaard. */
    public static double straalVan(String poi) {
        // Only an exact match counts, so any other id, known or not, gets the default 6. A null id
        // throws NullPointerException here.
        if (poi.equals("z2_galmnaald")) return 9;
        return POI_STRAAL;
    }

    /** Hoogte van een POI: naalden, uitkijk-poollicht en drakenravijn 30, de rest standaard. */
    public static double hoogteVan(String poi) {
        // The prefix test covers z2_naald_do, z2_naald_re and z2_naald_mi. z2_galmnaald does not
        // start with z2_naald, so it needs its own check. Example: z2_naald_re gives 30 and
        // z2_plein gives 10.
        if (poi.startsWith("z2_naald") || poi.equals("z2_galmnaald")
                || poi.equals("z2_uitkijk_poollicht") || poi.equals("z2_drakenravijn")) return NAALD_HOOGTE;
        return POI_HOOGTE;
    }

    // ---- Gebiedsdoelen, kampvuren en bazen ---------------------------------------------------

    public static final Map<String, net.minecraft.core.BlockPos> GEBIED_DOEL = new java.util.LinkedHashMap<>();
    public static final Map<String, net.minecraft.core.BlockPos> KAMPVUUR = new java.util.LinkedHashMap<>();
    public static final Map<String, net.minecraft.core.BlockPos> BAAS = new java.util.LinkedHashMap<>();
    static {

        // The town goal is the square and the dock goal is the dock. The ring areas reuse their
        // campfire POI and the castle reuses its gate. Values are copied out of POI at this
        // moment, so a later put into POI does not reach this map.
        GEBIED_DOEL.put("z2_kandijkom", PLEIN);
        GEBIED_DOEL.put("z2_kandijkom_dok", DOK);
        GEBIED_DOEL.put("z2_galmhellingen", POI.get("z2_kampvuur_galm"));
        GEBIED_DOEL.put("z2_knuffelmeer", POI.get("z2_kampvuur_meer"));
        GEBIED_DOEL.put("z2_splinterkloof", POI.get("z2_kampvuur_kloof"));
        GEBIED_DOEL.put("z2_spiegelburcht", POI.get("z2_spiegelpoort"));

        // ---- Kampvuren per gebied
        KAMPVUUR.put("z2_kandijkom", plekOrZone2("kampvuur_kandijkom_dok_1", -9, 91, -2262));
        // Town and dock use the same campfire spot id and fallback, so both keys resolve to one
        // position.
        KAMPVUUR.put("z2_kandijkom_dok", plekOrZone2("kampvuur_kandijkom_dok_1", -9, 91, -2262));
        KAMPVUUR.put("z2_galmhellingen", POI.get("z2_kampvuur_galm"));
        KAMPVUUR.put("z2_knuffelmeer", POI.get("z2_kampvuur_meer"));
        KAMPVUUR.put("z2_splinterkloof", POI.get("z2_kampvuur_kloof"));
        KAMPVUUR.put("z2_spiegelburcht", plekOrZone2("kampvuur_spiegelburcht_1", 12, 164, -2826));

        // ---- Bazen per gebied -----------------------------------------------------------------
        BAAS.put("z2_galmhellingen", plekOrZone2("arena_galmwolf_deur", 392, 121, -2280));
        BAAS.put("z2_spiegelburcht", plekOrZone2("arena_spiegelzucht_deur", 0, 176, -2937));
        // The gorge boss reuses the z2_boorhal POI instead of an arena spot of its own.
        BAAS.put("z2_splinterkloof", POI.get("z2_boorhal"));
    }

    private static final int DX = 704;
    private static final int DZ = 1344;

    /** De levelgebieden van zone 2: de ring, de ringgebieden, de stad met dok en de spiegelburcht. */
    public static final Gebied[] GEBIEDEN = {
        new Gebied("z2_ring", 104, -1656, 1304, -456, 20, 35, false),
        new Gebied("z2_splinterkloof", 104, -1656, 1304, -1357, 30, 34, false),
        new Gebied("z2_knuffelmeer", 104, -1356, 553, -456, 25, 30, false),
        new Gebied("z2_galmhellingen", 855, -1356, 1304, -456, 20, 25, false),
        new Gebied("z2_kandijkom", 554, -1206, 854, -906, 20, 35, true),
        new Gebied("z2_kandijkom_dok", 664, -905, 744, -856, 20, 35, true),
        new Gebied("z2_spiegelburcht", 634, -1651, 774, -1506, 33, 35, false),
    };

    // ---- Knuffels, aanwijzingen en schatten ------------------------------------------------
    /** De tien ijs-knuffels; enkel hun plek. */
    public static final Map<String, net.minecraft.core.BlockPos> KNUFFEL = new java.util.LinkedHashMap<>();
    static {
        // Each pair is {x, z}, and y is fixed at 85 for every fallback.
        int[][] ijs = {{-300, -2160}, {-350, -2300}, {-430, -2180}, {-470, -2320}, {-380, -2380},
            {-300, -2340}, {-440, -2090}, {-360, -2110}, {-500, -2220}, {-270, -2250}};
        for (int i = 0; i < ijs.length; i++) {
            // Keys and spot ids are 1-based: i = 0 gives key ijs_1, spot knuffel_ijs_1 and
            // fallback (-300, 85, -2160). Ten pairs give ten entries.
            KNUFFEL.put("ijs_" + (i + 1), plekOrZone2("knuffel_ijs_" + (i + 1), ijs[i][0], 85, ijs[i][1]));
        }
    }

    /** Vijf aanwijzingsplekken. */
    public static final Map<String, net.minecraft.core.BlockPos> AANWIJZING = new java.util.LinkedHashMap<>();
    static {
        // All five clues start from zone2Pos, so the volgKaart pass below is their only way to
        // follow a world spot, for example aanwijzing.olievlek.
        AANWIJZING.put("olievlek", zone2Pos(404, 136, -2740));
        AANWIJZING.put("bouwtekening", zone2Pos(-326, 140, -2734));
        AANWIJZING.put("boorgaten", zone2Pos(364, 149, -2426));
        AANWIJZING.put("boorschema", zone2Pos(-56, 91, -2486));
        AANWIJZING.put("warme_spleet", zone2Pos(-496, 66, -2776));
        volgKaart(AANWIJZING, "aanwijzing.");
    }

    /** Vijf schatplekken. */
    public static final Map<String, net.minecraft.core.BlockPos> SCHAT = new java.util.LinkedHashMap<>();
    static {
        // Spot ids here use the geheim_ names, and the schat. pass below can override them again.
        // onder_de_brug can only be moved by that pass.
        SCHAT.put("ijsgrot", plekOrZone2("geheim_ijsgrot", -575, 122, -2400));
        SCHAT.put("galmgrot", plekOrZone2("geheim_galmgrot", 566, 140, -1990));
        SCHAT.put("chocokelder", plekOrZone2("geheim_chocokelder", 52, 85, -2344));
        SCHAT.put("burchtdak", plekOrZone2("geheim_burchtdak", 10, 195, -2903));
        SCHAT.put("onder_de_brug", zone2Pos(-180, 128, -2774));
        volgKaart(SCHAT, "schat.");
    }

    /** Straal en hoogte waarbinnen een vindplek gevonden is. */
    public static final double VIND_STRAAL = 4.0;
    public static final double VIND_HOOGTE = 8.0;

    // ---- Camerapaden -------------------------------------------------------------------------
    public static final Vec3 OPENING_NAALD = vec3PlekOrZone2("opening_naald", 70, 148, -2205);
    /**
     * The opening flight visits the spire twice, the second time 2 blocks higher. It ends at the
     * café spot, whose fallback y here is 92 where the NPC table uses 91.
     */
    public static final Vec3[] OPENING = {
        VadsrijkZones.z2V(-8, 138, -2110), VadsrijkZones.z2V(10, 132, -2300),
        VadsrijkZones.z2V(4, 134, -2140), VadsrijkZones.z2V(30, 128, -2240),
        VadsrijkZones.z2V(20, 140, -2165), OPENING_NAALD, VadsrijkZones.z2V(26, 142, -2180),
        OPENING_NAALD.add(0, 2, 0), VadsrijkZones.z2V(0, 120, -2205), VadsrijkZones.z2V(0, 98, -2400),
        VadsrijkZones.z2V(0, 96, -2236), vec3PlekOrZone2("npc_cafe", 59, 92, -2344),
    };
    /**
     * Start and end of the ship's approach; both are fixed and tied to no world spot.
     */
    public static final Vec3 SCHIP_VAN = VadsrijkZones.z2V(0, 132, -2150);
    public static final Vec3 SCHIP_NAAR = VadsrijkZones.z2V(0, 93, -2242);

    /**
     * The saddle spot raised by 2. DRAAK_1, DRAAK_2 and DRAAK_WEG are offsets from this point, so
     * moving the draak_zadel spot moves all three paths. Example: the first point of DRAAK_1 lies
     * 14 along -x, 22 up and 40 along +z from the rest point.
     */
    public static final Vec3 DRAAK_RUST = vec3PlekOrZone2("draak_zadel", -330, 126, -2610).add(0, 2, 0);
    public static final Vec3[] DRAAK_1 = {
        DRAAK_RUST.add(-14, 22, 40), DRAAK_RUST, DRAAK_RUST.add(-6, 4.5, 27), DRAAK_RUST.add(0, 3, 0),
    };
    public static final Vec3[] DRAAK_2 = {
        DRAAK_RUST.add(-3, 3, 21), DRAAK_RUST.add(0, 4.5, 0), DRAAK_RUST.add(-15, 15, 45),
        DRAAK_RUST.add(0, 40, -40), DRAAK_RUST.add(-16, 22, 40), DRAAK_RUST.add(-90, 102, -290),
    };
    /**
     * The departure climbs away in steps and ends 120 along -x, 112 up and 390 along -z from the
     * rest point.
     */
    public static final Vec3[] DRAAK_WEG = {
        DRAAK_RUST, DRAAK_RUST.add(4, 30, -20), DRAAK_RUST.add(-30, 80, -100), DRAAK_RUST.add(-120, 112, -390),
    };
    /**
     * Built from plain Vec3 values plus BURCHT_SCHUIF, bypassing VadsrijkZones and world spots:
     * (3, 179, -2971) becomes (857, 179, -1405).
     */
    public static final Vec3[] FLASHBACK = {
        // Oude burcht-coördinaten, verschoven met BURCHT_SCHUIF.
        new Vec3(3, 179, -2971).add(BURCHT_SCHUIF), new Vec3(0, 177.5, -2976).add(BURCHT_SCHUIF),
        new Vec3(0, 245, -2840).add(BURCHT_SCHUIF), new Vec3(0, 160, -2600).add(BURCHT_SCHUIF),
        new Vec3(-60, 235, -2800).add(BURCHT_SCHUIF), new Vec3(60, 180, -2650).add(BURCHT_SCHUIF),
    };
    /**
     * Same shift as FLASHBACK: the first point (-200, 210, -2720) becomes (654, 210, -1154).
     */
    public static final Vec3[] FLASHBACK_DRAAK = {
        new Vec3(-200, 210, -2720).add(BURCHT_SCHUIF), new Vec3(-60, 224, -2790).add(BURCHT_SCHUIF),
        new Vec3(70, 220, -2780).add(BURCHT_SCHUIF), new Vec3(230, 232, -2680).add(BURCHT_SCHUIF),
    };
    /**
     * Anchor for the first, second, third and fifth cliffhanger points. The fourth and sixth are
     * fixed z2V positions that do not follow the altar.
     */
    private static final Vec3 ALTAAR = vec3PlekOrZone2("kristalkapel_altaar", 0, 91, -2476);
    public static final Vec3[] CLIFFHANGER = {
        ALTAAR.add(4, 2, 8), ALTAAR.add(0, 1, 0), ALTAAR.add(10, 39, 6),
        VadsrijkZones.z2V(900, 190, -2240), ALTAAR.add(30, 59, 26), VadsrijkZones.z2V(1000, 220, -2210),
    };
    /**
     * The path runs between the valley and mountain gondola spots, and each call repeats its own
     * spot lookup. The third point is the halfway lerp between the two ends raised by 20, so ends
     * at y 100 and 150 give y 145.
     */
    public static final Vec3[] GONDEL = {
        vec3PlekOrZone2("gondel_dal", 84, 100, -2470).add(6, 9, -4),
        vec3PlekOrZone2("gondel_kabel_berg", 306, 159, -2618),
        vec3PlekOrZone2("gondel_dal", 84, 100, -2470)
            .lerp(vec3PlekOrZone2("gondel_berg", 306, 151, -2616), 0.5).add(0, 20, 0),
        vec3PlekOrZone2("gondel_kabel_berg", 306, 159, -2618),
        vec3PlekOrZone2("gondel_berg", 306, 151, -2616).add(-10, 5, 10),
        vec3PlekOrZone2("arena_galmwolf", 420, 165, -2480).add(0, 40, 0),
    };
    /** Vlucht terug naar de kandijkom. */
    public static final Vec3[] VLUCHT_KANDIJKOM = {
        VadsrijkZones.z2V(0, 140, -2120), VadsrijkZones.z2V(0, 120, -2300),
        VadsrijkZones.z2V(0, 116, -2200),
        VadsrijkZones.z2V(0, 98, -2400), VadsrijkZones.z2V(0, 97, -2236),
        VadsrijkZones.z2V(59, 92, -2344),
    };
}

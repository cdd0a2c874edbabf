/*
 * Zone 6 keeps fixed positions: named places, NPC hotspots, map POI markers, level areas,
 * campfires, finds and camera rails. Every position is built by w(), which asks wereld() for an
 * exact world spot by string id and otherwise uses the coordinates it was given. wereld() looks
 * for its source class once through reflection and caches the result in two static fields. Static
 * fields and static blocks run in the order they appear in the file. Constants such as PLEIN, and
 * the BAKEN and POI maps, must therefore be filled above any block that reads them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;

/**
 * De Z6-wereld: plekken, npc's, POI's en gebieden.
 * Elke coördinaat is een terugval voor als de exacte wereldplek niet bekend is.
 */
public final class Z6VerhaalPlekken {

    /** Reflectie-brug naar de exacte Z6-wereldplaatsen (indien die klasse aanwezig is); anders de terugval. */
    private static Method wereldPlek;
    /**
     * Set to true before the reflective search, so a failed search is not tried again. After that,
     * a null wereldPlek simply means there is no source.
     */
    private static boolean gezocht;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private Z6VerhaalPlekken() {
    }

    /** Exacte wereldplek voor {@code id}, of null als die niet bekend is. De lookup wordt eenmalig gezocht. */
    @Nullable
    public static synchronized BlockPos wereld(String id) {
        // The search runs only on the first call. Because the method is static synchronized, both
        // fields are written under the class lock, and a concurrent first call cannot search
        // twice.
        if (!gezocht) {
            gezocht = true;
            try {
                // The class is looked up by name, so this compiles without it being present.
                // getMethod only finds a public plek(String). invoke with a null receiver further
                // down works only if plek is static.
                wereldPlek = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken")
                        .getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                // A missing class, a missing method or a linkage failure such as
                // NoClassDefFoundError all end here. Every later call then returns null.
                wereldPlek = null;
            }
        }
        // With no source, every id gets null, and w() falls back to its own coordinates.
        if (wereldPlek == null) {
            return null;
        }
        try {
            // Any result that is not a BlockPos, including null, becomes null, so callers only
            // ever see a real position or null.
            return wereldPlek.invoke(null, id) instanceof BlockPos b ? b : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Exceptions thrown inside plek arrive wrapped as InvocationTargetException, which is
            // a ReflectiveOperationException. Both that and runtime errors become null, so a
            // failing lookup cannot break the static initialisation of this class.
            return null;
        }
    }

    /** Wereldplek voor {@code id}, met (x,y,z) als terugval. */
    static BlockPos w(String id, int x, int y, int z) {
        // For example, w("sterrenwacht", 3846, 71, -898) returns the exact spot if wereld knows
        // that id, and otherwise new BlockPos(3846, 71, -898). The result is never null.
        BlockPos b = wereld(id);
        return b != null ? b : new BlockPos(x, y, z);
    }

    // Staarthaven ligt in zone 5; alleen als die plek ontbreekt valt hij terug op de Z6-wereldplek.
    private static BlockPos staarthaven() { BlockPos b = Z5WereldPlekken.ALLE.get("haven_z5_z6_vertrek"); return b != null ? b : w("staarthaven", 2966, 210, -520); }

    // === Grenzen van zone 6 (x en z, beide inclusief) ===
    public static final int MIN_X = 3264, MAX_X = 4180, MIN_Z = -1060, MAX_Z = -460;
    /**
     * y is ignored. Because x is a double, x < MAX_X + 1 accepts the whole block column at MAX_X:
     * x = 4180.5 is inside, x = 4181 is outside. The same holds for z.
     */
    public static boolean zone6(double x, double y, double z) { return x >= MIN_X && x < MAX_X + 1 && z >= MIN_Z && z < MAX_Z + 1; }

    // === Terminals (kaart-POI's) ===
    public static final BlockPos STAARTHAVEN = staarthaven();
    /**
     * LUCHTHAVEN and AANKOMST share x and y in the fallback, with AANKOMST 8 blocks further south
     * (-760 against -768). The z6_luchthaven map marker uses AANKOMST.
     */
    public static final BlockPos LUCHTHAVEN = w("haven_z6_z5_vertrek", 3398, 120, -768);
    public static final BlockPos AANKOMST = w("rozenkloof_aankomst", 3398, 120, -760);

    // === Overworld-plekken ===
    public static final BlockPos PLEIN = w("rozenkloof_plein", 3400, 70, -716);
    public static final BlockPos SCHATKAMER = w("rozenkloof_schatkamer", 3470, 74, -699);
    public static final BlockPos SIQ = w("rozenkloof_siq_boven", 3564, 118, -794);
    public static final BlockPos ZEEMOND = w("rozenkloof_zeemond", 3262, 64, -745);

    public static final BlockPos SAFFRAAN = w("saffraanpoort_paleisplein", 3762, 71, -846);
    public static final BlockPos PALEIS = w("paleis_poort", 3762, 71, -884);
    public static final BlockPos SPIEGELZAAL = w("paleis_spiegelzaal", 3760, 71, -905);
    public static final BlockPos BAZAAR = w("bazaar_kruising", 3762, 71, -812);
    public static final BlockPos WESTPOORT = w("saffraanpoort_westpoort", 3644, 71, -806);
    public static final BlockPos SERAI = w("karavanserai_hof", 3679, 71, -797);
    public static final BlockPos STERRENWACHT = w("sterrenwacht", 3846, 71, -898);
    /**
     * The fallback for KIJKER sits 8 blocks north of STERRENWACHT in the same column height, since
     * z -906 is smaller than -898.
     */
    public static final BlockPos KIJKER = w("sterrenwacht_top", 3846, 71, -906);

    public static final BlockPos TUIN = w("paleis_tuin", 3762, 71, -872);
    public static final BlockPos BRUG = w("saffraanbrug_paviljoen", 3810, 70, -846);
    public static final BlockPos OOSTPOORT = w("saffraanpoort_poort_oost", 3880, 82, -846);
    public static final BlockPos OASE = w("moeder_bron", 4072, 80, -806);
    public static final BlockPos TORENVOET = w("toren_voet", 4112, 68, -688);
    /**
     * In the fallbacks, TOREN_TOP is 168 blocks above TORENVOET (236 - 68) and 28 blocks further
     * east.
     */
    public static final BlockPos TOREN_TOP = w("toren_top", 4140, 236, -688);
    public static final BlockPos KERKER = w("kerker_ingang", 3985, 70, -950);

    // === Baken-paneel-posities ===
    /** Puzzel- en sterpositie per baken. */
    public static final java.util.Map<String, BlockPos> BAKEN = new java.util.LinkedHashMap<>();
    /**
     * Uses the same five keys as BAKEN. In every fallback the star lies 18 blocks west of its
     * puzzle on the same z; only the height differs per beacon.
     */
    public static final java.util.Map<String, BlockPos> BAKEN_STER = new java.util.LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps the insertion order palm, zout, ruine, duin, oase when iterated.
        // BAKEN is filled here, before the POI and CAMERA blocks read it.
        BAKEN.put("palm", w("palmbaken_puzzel", 3496, 106, -906));
        BAKEN.put("zout", w("zoutbaken_puzzel", 3948, 69, -612));
        BAKEN.put("ruine", w("ruinebaken_puzzel", 4063, 69, -1000));
        BAKEN.put("duin", w("duinbaken_puzzel", 3673, 84, -560));
        BAKEN.put("oase", w("oasebaken_puzzel", 4080, 81, -842));
        BAKEN_STER.put("palm", w("palmbaken_ster", 3478, 141, -906));
        BAKEN_STER.put("zout", w("zoutbaken_ster", 3930, 104, -612));
        BAKEN_STER.put("ruine", w("ruinebaken_ster", 4045, 105, -1000));
        BAKEN_STER.put("duin", w("duinbaken_ster", 3655, 105, -560));
        BAKEN_STER.put("oase", w("oasebaken_ster", 4062, 103, -842));
    }

    // === NPC-hotspots (id → plek) ===
    public static final java.util.Map<String, BlockPos> NPC = new java.util.LinkedHashMap<>();

    /**
     * A repeated id replaces the stored position, but the key keeps its first place in the
     * iteration order.
     */
    static void npc(String id, BlockPos b) { NPC.put(id, b); }

    /** Horizontale verschuiving van een plek, zodat npc's niet op hetzelfde blok staan. */
    static BlockPos naast(BlockPos b, int dx, int dz) { return b.offset(dx, 0, dz); }

    static {
        // Rozenkloof-officieren + winkeliers
        npc("z6_zandloper", w("rozenkloof_havenmeester", 3392, 107, -778));
        npc("z6_roosje", w("rozenkloof_kloofmoeder", 3488, 75, -699));
        npc("z6_dadel", w("rozenkloof_oma_dadel", 3412, 70, -720));
        npc("z6_hobbel", w("rozenkloof_stalmeester", 3433, 71, -716));
        npc("z6_franje", w("rozenkloof_tapijtwinkel", 3384, 69, -708));
        npc("z6_roosmarijn", w("rozenkloof_tuinguh", 3372, 68, -712));
        npc("z6_stempel", w("rozenkloof_postguh", 3390, 69, -722));
        npc("z6_bankier_kloof", w("rozenkloof_bank", 3420, 71, -706));
        // naast only shifts horizontally: 6 west and 6 north of PLEIN, at the same height.
        npc("kk_poort_rozenkloof", naast(PLEIN, -6, -6));
        npc("bond_bord_rozenkloof", w("rozenkloof_recruitbord", 3396, 69, -722));
        // Saffraanpoort-officieren
        npc("z6_rozijntje", w("paleis_troon", 3782, 71, -905));
        npc("z6_kaneelstok", w("paleis_grootvizier", 3778, 71, -900));
        npc("z6_glans", w("paleis_glans", 3748, 71, -900));
        npc("z6_twinkel", w("sterrenwacht_twinkel", 3846, 71, -902));
        // Placed 2 east and 2 south of SERAI, so it never coincides with another world spot.
        npc("z6_dadel_serai", naast(SERAI, 2, 2));
        npc("z6_knoopje", w("bazaar_knoopje", 3740, 71, -809));
        npc("z6_kardemom", w("bazaar_koopman_1", 3720, 71, -815));
        npc("z6_pistache", w("bazaar_koopman_2", 3780, 71, -809));
        npc("z6_lokum", w("bazaar_koopman_3", 3800, 71, -815));
        npc("z6_koperkop", w("bazaar_smidse", 3712, 71, -809));
        npc("z6_bankier_poort", w("saffraanpoort_bank", 3790, 71, -782));
        npc("z6_knars", w("saffraanpoort_knars", 3703, 71, -846));
        npc("z6_pluk", w("kanaalwijk_pluk", 3702, 71, -772));
        // TUIN is also the base for z6_leermeester_imkeren at (-6, 4), so the two NPCs stay 9
        // blocks apart in x.
        npc("z6_ringeling", naast(TUIN, 3, 3));
        npc("kk_poort_saffraanpoort", naast(SAFFRAAN, -8, 4));
        npc("bond_bord_saffraanpoort", w("saffraanpoort_recruitbord", 3650, 71, -812));
        // leermeesters van de ambachten, elk op een eigen plek
        npc("z6_leermeester_smeden", w("bazaar_smidse_leermeester", 3714, 71, -813));
        npc("z6_leermeester_naaien", w("bazaar_naaiatelier", 3730, 71, -815));
        npc("z6_leermeester_koken", w("karavanserai_keuken", 3688, 71, -790));
        npc("z6_leermeester_brouwen", w("sterrenwacht_brouwerij", 3838, 71, -896));
        npc("z6_leermeester_imkeren", naast(TUIN, -6, 4));
        // aan de watervallen
        npc("z6_dadelpit", w("watervallen_voet", 3538, 60, -957));
        npc("z6_spetter", w("koerier_spetter", 3532, 60, -958));
        // Zijdeland-buitencircuit
        npc("z6_korrel", w("zoutzieder_korrel", 3876, 69, -542));
        npc("z6_rimpel", w("duinguh_rimpel", 3646, 71, -540));
        npc("z6_stof", w("professor_stof", 3970, 70, -942));
        // Shares the OASE position with GEBIED_DOEL for z6_moederoase and with the bron and
        // luchtspiegeling camera rails.
        npc("z6_bron", OASE);
        npc("z6_mientje", w("mager_mientje", 4150, 75, -760));
        // With i = 1..3, the fallback x is 4142 + 3·i, which gives 4145, 4148 and 4151. The world
        // ids are oase_tent_1 to oase_tent_3.
        for (int i = 1; i <= 3; i++)
            npc("z6_vluchteling_" + i, w("oase_tent_" + i, 4142 + 3 * i, 75, -754));  // tent-rij, 3 blokken uit elkaar
        // burgers van de steden
        int[][] bv = {{3396, 69, -708}, {3372, 85, -744}, {3746, 69, -818}, {3780, 69, -852}, {3768, 70, -908}, {3664, 70, -834}};
        // The loop counts from 1 for the ids and reads row i-1. For example, z6_burger_3 falls
        // back to bv[2] = (3746, 69, -818).
        for (int i = 1; i <= bv.length; i++) npc("z6_burger_" + i, w("z6_burger_" + i, bv[i-1][0], bv[i-1][1], bv[i-1][2]));
        // wachters, elk op een eigen plek
        int[][] wv = {{3404, 69, -710}, {3400, 120, -778}, {3646, 69, -840}, {3768, 70, -842}, {3924, 69, -646}, {4064, 67, -778}};
        for (int i = 1; i <= wv.length; i++) npc("z6_wacht_" + i, w("z6_wacht_" + i, wv[i-1][0], wv[i-1][1], wv[i-1][2]));

    }

    // === POI-marker-plekken (kaarticoon, id → plek) ===
    public static final java.util.Map<String, BlockPos> POI = new java.util.LinkedHashMap<>();
    public static final int POI_STRAAL = 5;
    public static final int POI_HOOGTE = 6;
    public static final int VIND_STRAAL = 4;
    public static final int VIND_HOOGTE = 4;

    /**
     * Fills POI. The overload below only reads it.
     */
    static void poi(String id, BlockPos b) { POI.put(id, b); }

    /**
     * Returns null for an id that was never registered.
     */
    @Nullable
    public static BlockPos poi(String id) { return POI.get(id); }

    static {
        // STAARTHAVEN comes from the zone 5 positions first, so this marker can lie outside
        // zone6().
        poi("z6_staarthaven", STAARTHAVEN);
        poi("z6_luchthaven", AANKOMST);
        poi("z6_plein", PLEIN);
        poi("z6_schatkamer", SCHATKAMER);
        poi("z6_klus_dadels", w("rozenkloof_bobbel", 3414, 70, -722));
        poi("z6_klus_water", w("rozenkloof_fontein", 3406, 70, -715));
        // Uses the same world id and fallback as the NPC z6_franje, so marker and NPC share one
        // spot.
        poi("z6_klus_tapijten", w("rozenkloof_tapijtwinkel", 3384, 69, -708));
        poi("z6_siq", SIQ);
        poi("z6_rustplek", w("duinput", 3611, 71, -668));
        poi("z6_bobbeltje", w("bobbeltje_duin", 3684, 75, -662));
        poi("z6_wormelien_zicht", w("duinen_karavaanweg", 3726, 70, -625));
        poi("z6_westpoort", WESTPOORT);
        poi("z6_kijker", KIJKER);
        // Reads BAKEN, which was filled higher up. A missing key would store null, which
        // LinkedHashMap accepts.
        poi("z6_palmbaken", BAKEN.get("palm"));
        poi("z6_saffraanbrug", BRUG);
        poi("z6_zoutkamp", w("karavaankamp", 3906, 72, -580));
        poi("z6_zoutbaken", BAKEN.get("zout"));
        poi("z6_mikakamp", w("zoutvlakte_mikakamp", 3972, 69, -582));
        poi("z6_sterrenwacht_ingang", KERKER);
        poi("z6_ruinebaken", BAKEN.get("ruine"));
        poi("z6_spiegelzaal", SPIEGELZAAL);
        // 3 dak-panelen; dak_3 valt samen met de OOSTPOORT
        int[][] dak = {{3762, 71, -812}, {3800, 84, -820}, {3880, 82, -846}};
        // For i = 3 the OOSTPOORT position is used, and its fallback equals dak[2]. i = 1 asks for
        // world id "bazaar_dak", and i = 2 asks for "dak_2".
        for (int i = 1; i <= dak.length; i++) poi("z6_dak_" + i, i == 3 ? OOSTPOORT : w(i == 1 ? "bazaar_dak" : "dak_" + i, dak[i-1][0], dak[i-1][1], dak[i-1][2]));
        poi("z6_duinbaken", BAKEN.get("duin"));
        poi("z6_luchtspiegeling", w("oostroute_luchtspiegeling", 4020, 70, -662));
        poi("z6_oasebaken", BAKEN.get("oase"));
        poi("z6_moederoase", w("moederoase", 4060, 70, -790));
        poi("z6_torenvoet", TORENVOET);
        poi("z6_zeemond", ZEEMOND);
        // Placed 3 west and 4 south of PLEIN.
        poi("z6_feest", naast(PLEIN, -3, 4));
        // 3 tuin-panelen
        int[][] tuin = {{3361, 83, -740}, {3400, 101, -742}, {3430, 120, -688}};
        // For example, z6_tuin_2 asks for rozenkloof_tuin_2 and falls back to tuin[1] = (3400,
        // 101, -742).
        for (int i = 1; i <= tuin.length; i++) poi("z6_tuin_" + i, w("rozenkloof_tuin_" + i, tuin[i-1][0], tuin[i-1][1], tuin[i-1][2]));
        // 3 noria-panelen
        int[][] noria = {{3700, 71, -848}, {3794, 71, -832}, {3840, 71, -863}};
        for (int i = 1; i <= noria.length; i++) poi("z6_noria_" + i, w("noria_" + i, noria[i-1][0], noria[i-1][1], noria[i-1][2]));
        // 4 examen-panelen; examen_4 valt samen met de ZEEMOND
        int[][] ex = {{3826, 104, -906}, {3790, 82, -848}, {3744, 112, -880}, {3248, 64, -744}};
        // For i = 4 the ZEEMOND position is taken and the fourth row is not used. For i = 1..3 the
        // world ids are examen_1 to examen_3.
        for (int i = 1; i <= ex.length; i++) poi("z6_examen_" + i, i == 4 ? ZEEMOND : w("examen_" + i, ex[i-1][0], ex[i-1][1], ex[i-1][2]));
        // 3 waterval-panelen
        int[][] wv1 = {{3420, 70, -984}, {3470, 60, -967}, {3520, 60, -955}};
        // The ids run waterval_1 to waterval_3, with fallbacks from wv1 rows 0 to 2.
        for (int i = 1; i <= wv1.length; i++) poi("z6_waterval_" + i, w("waterval_" + i, wv1[i-1][0], wv1[i-1][1], wv1[i-1][2]));
        // overige Zijdeland-POI's
        poi("z6_ziedershuisje", w("zoutziedershuisje", 3874, 69, -548));
        poi("z6_zoutgrot", w("zoutgrot_ingang", 3874, 69, -499));
        poi("z6_grot_kristallen", w("zoutgrot_puzzel", 3848, 50, -541));
        poi("z6_grot_schat", w("zoutgrot_schat", 3848, 50, -528));
        poi("z6_wormelien", w("wormelien_arena", 3700, 71, -600));
        poi("z6_kanaalwijk", w("kanaalwijk", 3700, 71, -770));
        poi("z6_dadelpalmen", w("palmenkloven_palmenbos", 3500, 62, -962));
        // gebied-iconen
        poi("z6_ruinedal", w("ruinedal", 3985, 90, -975));
        poi("z6_zoutvlakte", w("zoutvlakte", 3945, 69, -598));
        poi("z6_moerbeibomen", w("moerbei_1", 3433, 67, -957));
        // 4 uitkijk-hotspots, elk op een eigen plek
        poi("z6_uitkijk_zeemond", w("uitkijk_zeemond", 3300, 96, -770));
        poi("z6_uitkijk_schatkamer", w("schatkamer_koepeltje", 3474, 118, -700));
        poi("z6_uitkijk_minaret", w("paleis_minaret", 3740, 118, -892));
        poi("z6_uitkijk_mesa", w("uitkijk_mesa", 3920, 71, -1010));
    }

    // === Z6-gebieden voor matcher.locatie ===
    public record Gebied(String id, int minX, int minZ, int maxX, int maxZ, int minY, int maxY, int minLv, int maxLv, boolean stad) {}

    /**
     * Record arguments are ordered id, minX, minZ, maxX, maxZ, minY, maxY, minLv, maxLv, stad, so
     * x and z alternate before the heights. The first entry spans the whole zone from the boundary
     * constants and so contains all the others. Both cities have minLv equal to maxLv. List.of
     * makes the list immutable.
     */
    public static final List<Gebied> GEBIEDEN = List.of(
            // de hele zone
            new Gebied("z6_zijdeland", MIN_X, MIN_Z, MAX_X, MAX_Z, 0, 320, 60, 70, false),
            new Gebied("z6_palmenkloven", 3290, -1060, 3640, -860, 30, 160, 62, 64, false),
            new Gebied("z6_roze_duinen", 3510, -790, 3810, -460, 40, 160, 60, 62, false),
            new Gebied("z6_zoutvlakte", 3833, -716, 4057, -480, 0, 160, 64, 66, false),
            new Gebied("z6_ruinedal", 3860, -1060, 4110, -900, 30, 180, 66, 68, false),
            new Gebied("z6_moederoase", 4000, -880, 4180, -660, 30, 260, 68, 70, false),
            // de twee steden
            new Gebied("z6_rozenkloof", 3230, -790, 3500, -660, 40, 160, 60, 60, true),
            new Gebied("z6_saffraanpoort", 3634, -950, 3890, -742, 40, 160, 62, 62, true)
        );

    /**
     * Must match the ids of the GEBIEDEN entries marked stad = true. The two lists are kept
     * separately.
     */
    public static final List<String> STEDEN = List.of("z6_rozenkloof", "z6_saffraanpoort");

    // === Doel en kampvuur per gebied ===
    /** Per Z6-gebied-id de plek waar de route heen wijst. */
    public static final java.util.Map<String, BlockPos> GEBIED_DOEL = new java.util.LinkedHashMap<>();
    /**
     * Filled in the next static block. Its keys are the GEBIEDEN ids except z6_zijdeland.
     */
    public static final java.util.Map<String, BlockPos> KAMPVUUR = new java.util.LinkedHashMap<>();
    static {
        // The whole zone points to the same spot as the Saffraanpoort city.
        GEBIED_DOEL.put("z6_zijdeland", SAFFRAAN);
        GEBIED_DOEL.put("z6_rozenkloof", PLEIN);
        GEBIED_DOEL.put("z6_saffraanpoort", SAFFRAAN);
        // Same world id and fallback as the POI z6_wormelien_zicht.
        GEBIED_DOEL.put("z6_roze_duinen", w("duinen_karavaanweg", 3726, 70, -625));
        // Same world id and fallback as the NPC z6_dadelpit.
        GEBIED_DOEL.put("z6_palmenkloven", w("watervallen_voet", 3538, 60, -957));
        GEBIED_DOEL.put("z6_zoutvlakte", w("zoutvlakte", 3945, 69, -598));
        GEBIED_DOEL.put("z6_ruinedal", w("ruinedal_kamp", 3960, 80, -940));
        GEBIED_DOEL.put("z6_moederoase", OASE);
    }

    static {
        // Kampvuur per gebied; ids, vuur en kv lopen gelijk op.
        String[] ids = {"z6_rozenkloof", "z6_saffraanpoort", "z6_roze_duinen", "z6_palmenkloven", "z6_zoutvlakte", "z6_ruinedal", "z6_moederoase"};
        // The world id is "kampvuur_" + vuur[i]. For example, i = 0 gives
        // kampvuur_rozenkloof_plein with fallback (3394, 69, -718).
        String[] vuur = {"rozenkloof_plein", "saffraanpoort_paleis", "duinput", "palmenkloven", "karavaankamp", "ruinedal", "moederoase"};
        int[][] kv = {{3394, 69, -718}, {3770, 71, -846}, {3616, 74, -665}, {3499, 60, -964}, {3908, 74, -580}, {3952, 71, -944}, {4054, 81, -824}};
        // The array keeps the order of ids, so KAMPVUREN lists the same fires in the same order as
        // KAMPVUUR.
        BlockPos[] l = new BlockPos[ids.length];
        for (int i = 0; i < ids.length; i++) { l[i] = w("kampvuur_" + vuur[i], kv[i][0], kv[i][1], kv[i][2]); KAMPVUUR.put(ids[i], l[i]); }
        // Java allows a blank static final to be assigned by simple name here, before its
        // declaration. List.of rejects null elements, and w() never returns null.
        KAMPVUREN = List.of(l);
    }

    /**
     * Assigned only in the block above.
     */
    public static final List<BlockPos> KAMPVUREN;

    // === Uitkijk-ids ===
    public static final List<String> UITKIJK_IDS = List.of(
            "z6_uitkijk_zeemond", "z6_uitkijk_schatkamer", "z6_uitkijk_minaret", "z6_uitkijk_mesa");

    // === Geheime vondsten: knuffels en schatten ===
    public static final java.util.Map<String, BlockPos> KNUFFEL = new java.util.LinkedHashMap<>();
    /**
     * Keys are place names, while the world ids run geheim_schat_1 to geheim_schat_3.
     */
    public static final java.util.Map<String, BlockPos> SCHAT = new java.util.LinkedHashMap<>();

    // === Overige vondsten — taart/post/kwastjes/eendjes/dadels/kreeft/tabletten/cocons ===
    /** soort → vondst-id → plek. */
    public static final java.util.Map<String, java.util.Map<String, BlockPos>> VONDST = new java.util.LinkedHashMap<>();
    /** soort → quest-id. */
    public static final java.util.Map<String, String> VONDST_QUEST = new java.util.LinkedHashMap<>();
    static {
        // s01 verjaardagstaart — 3 exemplaren
        vondst("z6_taart", "z6_s01_verjaardag", "z6_taart_",
                new int[][]{{3394, 69, -716}, {3410, 69, -704}, {3388, 69, -724}});
        // s03 post — 6 brievenbussen
        vondst("z6_post", "z6_s03_post", "rozenkloof_post_",
                new int[][]{{3350, 85, -752}, {3378, 85, -754}, {3412, 85, -676}, {3366, 101, -678}, {3400, 101, -750}, {3440, 101, -680}});
        // s04 kwastjes — 5
        vondst("z6_kwastjes", "z6_s04_kwastjes", "kwastje_",
                new int[][]{{3744, 88, -810}, {3734, 69, -804}, {3700, 67, -790}, {3800, 84, -822}, {3770, 76, -880}});
        // s07 eendjes — 10 in de Kanaalwijk
        vondst("z6_eendjes", "z6_s07_eendjes", "kanaalwijk_eend_",
                new int[][]{{3690, 66, -790}, {3694, 66, -800}, {3702, 66, -806}, {3710, 66, -794}, {3684, 66, -784},
                        {3676, 66, -796}, {3698, 66, -778}, {3716, 66, -802}, {3688, 66, -812}, {3706, 66, -786}});
        // s09 dadels — 6
        vondst("z6_dadels", "z6_s09_dadelapen", "z6_dadels_",
                new int[][]{{3424, 71, -967}, {3480, 70, -956}, {3467, 70, -997}, {3434, 70, -962}, {3466, 70, -959},
                        {3445, 71, -1003}});
        // s11 zoutkreeft — 5
        vondst("z6_zoutkreeft", "z6_s11_zoutkreeft", "z6_zoutkreeft_",
                new int[][]{{3910, 69, -580}, {3936, 69, -566}, {3958, 69, -600}, {3896, 69, -610}, {3920, 69, -540}});
        // s14 tabletten — 6
        vondst("z6_tabletten", "z6_s14_tabletten", "tablet_",
                new int[][]{{3950, 90, -960}, {3972, 92, -984}, {4000, 96, -950}, {4020, 100, -990}, {3990, 88, -1010},
                        {4040, 104, -970}});
        // cocons — 5 bij de moerbeibomen
        vondst("z6_cocons", "z6_hq06_tapijt", "moerbei_",
                new int[][]{{3490, 66, -966}, {3502, 66, -972}, {3512, 67, -962}, {3496, 66, -982}, {3520, 68, -976}});
    }

    /** Legt per soort de vondst-plekken en de bijbehorende quest vast. */
    private static void vondst(String soort, String quest, String wereldId, int[][] p) {
        java.util.Map<String, BlockPos> m = new java.util.LinkedHashMap<>();
        // Drops the first three characters, so the soort must carry a three-letter prefix. Every
        // call here uses "z6_", so z6_eendjes becomes eendjes.
        String kort = soort.substring(3);  // z6_taart→taart
        for (int i = 0; i < p.length; i++) {
            // Tablets get keys tablet_1 … tablet_6 instead of tabletten_1. All other kinds use
            // their short name plus a 1-based index, such as eendjes_1 … eendjes_10.
            String id = (soort.equals("z6_tabletten") ? "tablet_" : kort + "_") + (i + 1);
            // The world id is wereldId plus the same index. For example, "kanaalwijk_eend_" with i
            // = 2 asks for kanaalwijk_eend_3 and falls back to p[2].
            m.put(id, w(wereldId + (i + 1), p[i][0], p[i][1], p[i][2]));
        }
        // Registering the same soort again would replace the earlier map and quest.
        VONDST.put(soort, m);
        VONDST_QUEST.put(soort, quest);
    }

    static {
        // Key knuffel_n always maps to world id geheim_knuffel_n with its own fallback.
        KNUFFEL.put("knuffel_1", w("geheim_knuffel_1", 3436, 101, -684));
        KNUFFEL.put("knuffel_2", w("geheim_knuffel_2", 3612, 98, -660));
        KNUFFEL.put("knuffel_3", w("geheim_knuffel_3", 3480, 66, -986));
        KNUFFEL.put("knuffel_4", w("geheim_knuffel_4", 3770, 96, -872));
        KNUFFEL.put("knuffel_5", w("geheim_knuffel_5", 3950, 69, -540));
        KNUFFEL.put("knuffel_6", w("geheim_knuffel_6", 3826, 104, -910));
        KNUFFEL.put("knuffel_7", w("geheim_knuffel_7", 3754, 72, -894));
        KNUFFEL.put("knuffel_8", w("geheim_knuffel_8", 4090, 67, -800));
        SCHAT.put("schatkamer", w("geheim_schat_1", 3476, 73, -708));
        SCHAT.put("minaret", w("geheim_schat_2", 3740, 120, -892));
        SCHAT.put("mesa", w("geheim_schat_3", 4012, 122, -928));
    }

    // === Lijn E: tussenpunten ===
    public static final List<Vec3> LIJN_E_VIA = List.of(
            new Vec3(2990, 212, -540), new Vec3(3110, 205, -600), new Vec3(3230, 180, -700),
            new Vec3(3330, 150, -770), new Vec3(3385, 130, -785));

    // === Camera-rails: vier punten per cutscene ===
    public static final java.util.Map<String, Vec3[]> CAMERA = new java.util.LinkedHashMap<>();
    static {
        // The first rail uses only absolute points. It starts west of MIN_X and ends near the
        // Rozenkloof arrival.
        CAMERA.put("wolkwaltocht", new Vec3[]{
                new Vec3(2700, 250, -700), new Vec3(2720, 215, -520), new Vec3(3200, 170, -650), new Vec3(3420, 110, -730)});
        // Vec3.atCenterOf adds 0.5 on each axis. With the AANKOMST fallback (3398, 120, -760), the
        // third point becomes (3390.5, 132.5, -749.5).
        CAMERA.put("aankomst", new Vec3[]{
                new Vec3(3250, 170, -760), new Vec3(3400, 90, -720), Vec3.atCenterOf(AANKOMST).add(-8, 12, 10), Vec3.atCenterOf(PLEIN)});
        // All four points derive from BAKEN "zout", so this line depends on the BAKEN block above.
        CAMERA.put("zoutkolos", new Vec3[]{
                Vec3.atCenterOf(BAKEN.get("zout")).add(18, 10, 18), Vec3.atCenterOf(BAKEN.get("zout")),
                Vec3.atCenterOf(BAKEN.get("zout")).add(-14, 6, 20), Vec3.atCenterOf(BAKEN.get("zout")).add(0, 4, -10)});
        CAMERA.put("kerker", new Vec3[]{
                Vec3.atCenterOf(KERKER).add(10, 12, 10), Vec3.atCenterOf(KERKER), Vec3.atCenterOf(KERKER).add(0, 3, 4), Vec3.atCenterOf(KERKER).add(0, -6, -6)});
        CAMERA.put("ontmasker", new Vec3[]{
                Vec3.atCenterOf(SPIEGELZAAL).add(8, 5, 8), Vec3.atCenterOf(SPIEGELZAAL), Vec3.atCenterOf(SPIEGELZAAL).add(-6, 3, -6), Vec3.atCenterOf(SPIEGELZAAL).add(0, 2, -6)});
        // Mixes relative and absolute points. The rail runs from the east gate to the tower top.
        CAMERA.put("ontsnapt", new Vec3[]{
                Vec3.atCenterOf(OOSTPOORT).add(0, 6, 6), new Vec3(3990, 120, -760), Vec3.atCenterOf(OOSTPOORT).add(4, 10, 0), Vec3.atCenterOf(TOREN_TOP)});
        // Reads the POI map, which must already hold z6_luchtspiegeling. The POI block above this
        // one guarantees that.
        CAMERA.put("luchtspiegeling", new Vec3[]{
                Vec3.atCenterOf(poi("z6_luchtspiegeling")).add(-10, 8, 10), new Vec3(4060, 80, -720), new Vec3(4040, 110, -700), Vec3.atCenterOf(OASE)});
        // The second and fourth points both lie at the OASE centre, so the rail returns to where
        // it looked second.
        CAMERA.put("bron", new Vec3[]{
                Vec3.atCenterOf(OASE).add(6, 4, 6), Vec3.atCenterOf(OASE), Vec3.atCenterOf(OASE).add(-4, 2, 5), Vec3.atCenterOf(OASE)});
        CAMERA.put("toren", new Vec3[]{
                Vec3.atCenterOf(TORENVOET).add(-14, 3, 12), Vec3.atCenterOf(TORENVOET).add(0, 30, 0),
                Vec3.atCenterOf(TORENVOET).add(-20, 30, 20), Vec3.atCenterOf(TOREN_TOP)});
        CAMERA.put("ringeling", new Vec3[]{
                Vec3.atCenterOf(TOREN_TOP).add(8, 3, 8), Vec3.atCenterOf(TOREN_TOP), Vec3.atCenterOf(TOREN_TOP).add(-5, 2, 6), Vec3.atCenterOf(TOREN_TOP)});
        // Ends at absolute points far outside the zone bounds. The last x, 2700, lies west of
        // MIN_X.
        CAMERA.put("f4", new Vec3[]{
                Vec3.atCenterOf(TOREN_TOP).add(36, 18, 22), Vec3.atCenterOf(TOREN_TOP).add(0, -40, 0),
                new Vec3(4300, 300, -700), new Vec3(2700, 330, -520)});
    }

    /** Camera-rail van vier punten rond en boven {@code b}. */
    public static Vec3[] visioen(BlockPos b) {
        // Builds a new array on every call from the block centre. For b = (0, 64, 0), the centre
        // is (0.5, 64.5, 0.5).
        Vec3 c = Vec3.atCenterOf(b);
        // For that centre the four points are (4.5, 68.5, 4.5), (0.5, 70.5, 0.5), (-5.5, 80.5,
        // 6.5) and (60.5, 104.5, 0.5).
        return new Vec3[]{c.add(4.0, 4.0, 4.0), c.add(0.0, 6.0, 0.0), c.add(-6.0, 16.0, 6.0), c.add(60.0, 40.0, 0.0)};
    }
}

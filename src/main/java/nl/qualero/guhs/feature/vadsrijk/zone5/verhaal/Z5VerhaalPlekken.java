/*
 * Resolves the named places of zone 5 once, during class initialisation, into fixed BlockPos
 * values and id-keyed maps for NPCs, points of interest, click blocks, areas, campfires,
 * collectibles and camera routes. Most positions first ask wereld for a world-supplied location
 * and fall back to hard-coded coordinates when that returns null, so the class still loads with
 * only the fallbacks when the world class is absent. Static fields and static blocks run in
 * textual order, so each map must be declared and filled before anything reads it: NPC before the
 * NPC block, POI before the camera routes, and KAMPVUUR before KAMPVUREN. wereld is synchronized
 * and caches its reflective lookup across all of these calls.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalPlekken;

/**
 * De plekken van zone 5 voor het verhaal.
 *
 * <p>Elke plek wordt via reflectie opgezocht in {@code Z5WereldPlekken} ({@link #wereld(String)}).
 * Is die klasse er niet, of kent ze de naam niet, dan geldt de vaste standaardplek.
 *
 * <p>Z5-zone (XZ): x 2432..3199, z -768..-257, vanaf y 150.
 */
public final class Z5VerhaalPlekken {

    /**
     * Holds only static members, so no instances are made.
     */
    private Z5VerhaalPlekken() {}

    // ======================================================================
    //  WERELD-PLEKKEN VIA REFLECTIE
    //
    //  Z5WereldPlekken wordt niet rechtstreeks aangeroepen maar één keer via
    //  reflectie opgezocht. Ontbreekt de klasse, dan krijgt elke plek z'n
    //  standaardwaarde.
    // ======================================================================

    private static Method wereldPlek;   // Z5WereldPlekken.plek(String); null = niet gevonden
    /**
     * Set before the lookup is tried, so a failed Class.forName or getMethod is never repeated;
     * afterwards wereldPlek alone tells whether the lookup worked.
     */
    private static boolean gezocht;     // de klasse maar één keer zoeken

    /** De plek met deze {@code naam} uit {@code Z5WereldPlekken}, of {@code null} als die klasse
     *  ontbreekt of de aanroep mislukt. De methode wordt één keer gezocht en daarna gecachet. */
    @Nullable
    public static synchronized BlockPos wereld(String naam) {
        // The first call does the lookup; because the method is synchronized, two first calls
        // cannot both search, and no caller can see gezocht true while wereldPlek is still unset.
        if (!gezocht) {
            gezocht = true;
            try {
                // getMethod only finds a public method taking one String; LinkageError also covers
                // a class that is present but fails to load or initialise.
                wereldPlek = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken")
                        .getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                // With gezocht already true, wereldPlek stays null for the rest of the run.
                wereldPlek = null;
            }
        }
        // No method was found, so every caller falls back to its own default.
        if (wereldPlek == null) return null;
        try {
            // The null receiver means plek must be static; for an instance method invoke throws
            // NullPointerException, which the RuntimeException catch turns into null. Anything
            // thrown inside plek arrives wrapped in InvocationTargetException and also ends as
            // null.
            Object resultaat = wereldPlek.invoke(null, naam);
            // A null result or any object that is not a BlockPos counts as an unknown name.
            return resultaat instanceof BlockPos bp ? bp : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null; // mislukte aanroep: val terug op het default
        }
    }

    /** De plek uit de wereld, of anders de meegegeven standaardplek. */
    static BlockPos wereldOrDefault(String naam, int xd, int yd, int zd) {
        // Never returns null, which the static maps and the List.of calls below rely on. Example:
        // if wereld("markt_fontein") gives null, MARKT becomes new BlockPos(2748, 239, -520).
        BlockPos b = wereld(naam);
        return b != null ? b : new BlockPos(xd, yd, zd);
    }

    // ======================================================================
    //  GEBIED
    // ======================================================================

    /** Onderste hoogte van Z5: vanaf hier telt een positie als zone 5. */
    public static final int VANAF_Y = 150;

    /** De XZ-grenzen van Z5 (beide kanten inbegrepen). */
    public static final int MIN_X = 2432, MAX_X = 3199, MIN_Z = -768, MAX_Z = -257;

    /**
     * True for a point at or above VANAF_Y, with no upper height limit, and inside the inclusive
     * block range on X and Z.
     */
    public static boolean zone5(double x, double y, double z) {
        // The + 1 keeps the whole top block for fractional coordinates: x = 3199.7 passes because
        // 3199.7 < 3200, while x = 3200.0 fails; a plain x <= MAX_X would drop most of block 3199.
        return y >= VANAF_Y && x >= MIN_X && x < MAX_X + 1 && z >= MIN_Z && z < MAX_Z + 1;
    }

    // ======================================================================
    //  NPC: positie per id
    // ======================================================================

    static void npc(String id, BlockPos b) { NPC.put(id, b); }

    /** {@code base} verschoven met dx op X en dz op Z; y blijft gelijk. */
    static BlockPos naast(BlockPos base, int dx, int dz) { return base.offset(dx, 0, dz); }

    /**
     * A second put with the same id replaces the position but keeps the entry's first place in the
     * LinkedHashMap order.
     */
    static void poi(String id, BlockPos b) { POI.put(id, b); }

    /**
     * Returns null for an unknown id; the map is filled in the POI static block, so a call made
     * before that block has run sees an empty map.
     */
    @Nullable
    public static BlockPos poi(String id) { return POI.get(id); }

    /**
     * Filled by npc() from the static block below; this declaration must stay above that block, or
     * npc() would hit a null map during class initialisation.
     */
    public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();

    /**
     * A fixed point, not looked up through wereld.
     */
    public static final Vec3 STORMRAND = new Vec3(3500, 240, -520);

    // ======================================================================
    //  WERELD-PLEKKEN — opgezocht via Z5WereldPlekken
    // ======================================================================

    public static final BlockPos AANKOMST        = wereldOrDefault("luchthaven_aankomst", 2631, 237, -424);   // waar je aankomt
    public static final BlockPos STATION         = wereldOrDefault("luchthaven_station", 2631, 237, -444);
    public static final BlockPos LAAN            = wereldOrDefault("zachtmoedlaan", 2696, 241, -520);
    public static final BlockPos MARKT           = wereldOrDefault("markt_fontein", 2748, 239, -520);
    public static final BlockPos SOEPKEUKEN      = wereldOrDefault("soepkeuken_ketel", 2724, 239, -535);
    public static final BlockPos RAADSZAAL       = wereldOrDefault("raadszaal_lessenaar", 2780, 256, -520);
    public static final BlockPos TROON           = wereldOrDefault("troonzaal_troon", 2831, 253, -520);
    public static final BlockPos ACADEMIE        = wereldOrDefault("academie_oefenplein", 2737, 235, -575);
    public static final BlockPos UNIVERSITEIT    = wereldOrDefault("universiteit_binnenhof", 2737, 235, -465);
    public static final BlockPos KATHEDRAAL_POORT = wereldOrDefault("kathedraal_poort", 2687, 245, -520);
    public static final BlockPos KATHEDRAAL_ALTAAR = wereldOrDefault("kathedraal_altaar", 2619, 248, -520);
    public static final BlockPos STAARTPARK      = wereldOrDefault("staartpark_vijver", 2878, 236, -520);
    public static final BlockPos OOGGAARDE       = wereldOrDefault("ooggaarde_tuin", 2551, 240, -580);
    public static final BlockPos BALKON_OOG = wereldOrDefault("balkon_oog", 2552, 230, -610);
    public static final BlockPos SPUITGAT        = wereldOrDefault("spuitgat_midden", 2557, 240, -520);
    public static final BlockPos WOLKWALDROOM    = wereldOrDefault("wolkwaldroom_arena", 2600, 200, -520);
    /** De opstijg-pier; zonder wereld-plek die van zone 4 ({@code z4_opstijgpier}), en anders een vaste plek. */
    public static final BlockPos OPSTIJGPIER     = wereld("opstijgpier") != null ? wereld("opstijgpier")
            : Z4VerhaalPlekken.POI
                    .getOrDefault("z4_opstijgpier", new BlockPos(2512, 72, -565));
    /**
     * The same world name is looked up again for z5_uitkijk_sterrenwacht, so both resolve to the
     * same position.
     */
    public static final BlockPos STERRENWACHT    = wereldOrDefault("universiteit_sterrenwacht_top", 2772, 262, -440);
    /**
     * Computed after STERRENWACHT is resolved, so it follows a world-supplied observatory too;
     * with the default 2772, 262, -440 it is 2772, 263, -436.
     */
    public static final BlockPos TELESCOOP       = STERRENWACHT.offset(0, 1, 4);                                                  // afgeleid van de sterrenwacht

    // ----- de NPC's -----
    static {
        // Positions built with naast follow their anchor, so a world-supplied TROON moves the
        // queen as well; with the default 2831, 253, -520 she stands at 2829, 253, -520.
        npc("z5_koningin",        naast(TROON, -2, 0));
        npc("z5_inspecteur",      wereldOrDefault("raadszaal_zijkamer", 2776, 256, -530));
        npc("z5_havenmeester",    wereldOrDefault("luchthaven_havenmeester", 2635, 237, -447));
        npc("z5_veerkracht",      wereldOrDefault("academie_kapitein", 2740, 235, -568));
        npc("z5_plukje",          wereldOrDefault("academie_kazerne", 2726, 235, -586));
        npc("z5_professor",       wereldOrDefault("universiteit_bibliotheek", 2740, 235, -470));
        npc("z5_kok",             naast(SOEPKEUKEN, 2, -2));
        npc("z5_mientje",         wereldOrDefault("soepkeuken_tafel", 2718, 239, -540));
        npc("z5_gouddraad",       wereldOrDefault("bank_balie", 2762, 239, -502));
        npc("z5_inktvlek",        wereldOrDefault("universiteit_archief", 2732, 235, -458));
        npc("z5_donsveer",        wereldOrDefault("academie_toren", 2748, 235, -585));
        npc("z5_zachtpels",       wereldOrDefault("paleis_kanselarij", 2808, 253, -532));
        npc("z5_pluisje",         wereldOrDefault("soepkeuken_hoek", 2730, 239, -544));
        npc("z5_grauwsnor",       wereldOrDefault("soepkeuken_bank", 2714, 239, -530));
        for (int i = 1; i <= 4; i++) {
            // World names soepkeuken_rij_1 to 4 map to ids z5_vluchteling_1 to 4; the fallback X
            // steps by 2, giving 2718, 2720, 2722 and 2724, all at y 239, z -527.
            npc("z5_vluchteling_" + i, wereldOrDefault("soepkeuken_rij_" + i, 2716 + 2 * i, 239, -527));
        }
        // With the default altar at 2619, 248, -520 this NPC stands at 2623, 248, -520.
        npc("z5_zuster",          naast(KATHEDRAAL_ALTAAR, 4, 0));
        npc("z5_hofdame",         wereldOrDefault("paleis_hof", 2812, 253, -508));
        npc("z5_stekje",          naast(STAARTPARK, -3, 3));
        npc("z5_lientje",         naast(MARKT, -4, 6));
        // de markt-stands
        npc("z5_bakker",          wereldOrDefault("markt_bakker", 2734, 239, -510));
        npc("z5_kleermaker",      wereldOrDefault("markt_kleermaker", 2756, 239, -530));
        npc("z5_smid",            wereldOrDefault("markt_smid", 2766, 239, -536));
        npc("z5_juwelier",        wereldOrDefault("markt_juwelier", 2730, 239, -506));
        // de mensen van de luchthaven
        npc("z5_stalmeester",     naast(STATION, 10, 6));
        npc("z5_kadet_dons",      wereldOrDefault("luchthaven_pier_west", 2660, 237, -426));
        // het gilde: elke meester z'n eigen werkplek
        npc("z5_gildemeester",        wereldOrDefault("gilde_hal", 2712, 235, -460));
        npc("z5_leermeester_koken",   wereldOrDefault("gilde_keuken", 2708, 235, -455));
        npc("z5_leermeester_brouwen", wereldOrDefault("gilde_brouwerij", 2716, 235, -455));
        npc("z5_leermeester_smeden",  wereldOrDefault("gilde_smidse", 2708, 235, -466));
        npc("z5_leermeester_naaien",  wereldOrDefault("gilde_atelier", 2716, 235, -466));
        npc("z5_leermeester_imkeren", wereldOrDefault("gilde_bijenstal", 2720, 235, -460));
        npc("z5_vadszanger",      naast(KATHEDRAAL_POORT, 4, 6));
        npc("z5_pluisninja",      naast(ACADEMIE, -6, 8));
        for (int i = 1; i <= 6; i++) {
            // standaardplekken van de 6 burgers
            int[][] burgerVallback = {
                    {2700, 241, -510}, {2760, 239, -512}, {2690, 241, -530},
                    {2860, 236, -514}, {2560, 240, -570}, {2640, 237, -452}};
            // Row i - 1 of the table is the fallback for number i, so burger_1 falls back to 2700,
            // 241, -510 and burger_6 to 2640, 237, -452; the table needs six rows or the index
            // fails during class initialisation.
            npc("z5_burger_" + i, wereldOrDefault("burger_" + i,
                    burgerVallback[i - 1][0], burgerVallback[i - 1][1], burgerVallback[i - 1][2]));
        }
        for (int i = 1; i <= 6; i++) {
            // standaardplekken van de 6 wachten
            int[][] wachtVallback = {
                    {2742, 253, -504}, {2742, 253, -536}, {2683, 245, -512},
                    {2645, 237, -452}, {2868, 236, -506}, {2557, 240, -568}};
            // World names use the prefix wolkwacht_ while the ids use z5_wacht_; wacht 4, for
            // example, falls back to 2645, 237, -452.
            npc("z5_wacht_" + i, wereldOrDefault("wolkwacht_" + i,
                    wachtVallback[i - 1][0], wachtVallback[i - 1][1], wachtVallback[i - 1][2]));
        }
    }

    // ----- de POI's -----
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();
    public static final int POI_STRAAL = 6;
    public static final int POI_HOOGTE = 10;

    static {
        // Entries keep this insertion order in the map, and several reuse fields resolved above
        // instead of calling wereld again. z5_opstijgpier may come from zone 4's POI map or from
        // the fallback 2512, 72, -565, which lies below VANAF_Y, so zone5() is false for it.
        poi("z5_opstijgpier",  OPSTIJGPIER);
        poi("z5_aankomst",     AANKOMST);
        poi("z5_laan",         LAAN);
        poi("z5_troonzaal",    TROON);
        poi("z5_raadszaal",    RAADSZAAL);
        // Example: with the default RAADSZAAL at 2780, 256, -520 the lectern POI is 2779, 256,
        // -520.
        poi("z5_lessenaar",    naast(RAADSZAAL, -1, 0));
        poi("z5_kastje",       wereldOrDefault("academie_kastjes", 2730, 235, -588));
        poi("z5_soepkeuken",   SOEPKEUKEN);
        poi("z5_logboek",      wereldOrDefault("luchthaven_logboek", 2639, 237, -447));
        poi("z5_spuitgat",     SPUITGAT);
        poi("z5_wolkwaldroom", WOLKWALDROOM);
        poi("z5_ooggaarde_balkon", BALKON_OOG);
        // Read back through poi("z5_pier_oost") when CLIFFHANGER is built further down; the
        // atCenterOf call there needs this entry to exist.
        poi("z5_pier_oost",    wereldOrDefault("luchthaven_pier_west", 2650, 217, -400));
        poi("z5_kanselarij",   wereldOrDefault("paleis_kanselarij_bureau", 2806, 253, -535));
        poi("z5_sterrenwacht", STERRENWACHT);
        poi("z5_spuitgat_noord", wereldOrDefault("spuitgat_noord", 2562, 240, -495));
        poi("z5_spuitgat_zuid",  wereldOrDefault("spuitgat_zuid",  2562, 240, -545));
        for (int i = 1; i <= 4; i++) {
            int[][] parcoursVallback = {
                    {2722, 235, -565}, {2752, 235, -565},
                    {2752, 235, -590}, {2722, 235, -590}};
            // The four fallbacks are the corners of a rectangle at y 235, x 2722 to 2752 and z
            // -590 to -565, listed in order around it.
            poi("z5_parcours_" + i, wereldOrDefault("academie_parcours_" + i,
                    parcoursVallback[i - 1][0], parcoursVallback[i - 1][1], parcoursVallback[i - 1][2]));
        }
        poi("z5_academie",     ACADEMIE);
        for (int i = 1; i <= 4; i++) {
            int[][] bloesemVallback = {
                    {2870, 236, -540}, {2890, 236, -535},
                    {2890, 236, -505}, {2870, 236, -500}};
            // Row i - 1 is the fallback for tree i, and the world names count from
            // staartpark_boom_1.
            poi("z5_bloesemboom_" + i, wereldOrDefault("staartpark_boom_" + i,
                    bloesemVallback[i - 1][0], bloesemVallback[i - 1][1], bloesemVallback[i - 1][2]));
        }
        poi("z5_flap",         wereldOrDefault("kathedraal_apsis", 2612, 248, -520));
        // The offset is applied after the fallback choice, so it also shifts a world-supplied
        // spot: north moves -4 on Z and south +4, which turns the defaults -504 and -536 into -508
        // and -532, both 12 blocks from the altar line at z -520.
        poi("z5_roosvenster_noord", wereldOrDefault("kathedraal_roos_noord", 2619, 248, -504).offset(0, 0, -4));
        poi("z5_roosvenster_zuid",  wereldOrDefault("kathedraal_roos_zuid",  2619, 248, -536).offset(0, 0, 4));
        // de eerste knuffel bij het altaar
        poi("z5_eerste_knuffel", KATHEDRAAL_ALTAAR);
        // de uitkijkpunten
        poi("z5_uitkijk_oog",        BALKON_OOG);
        poi("z5_uitkijk_geveltoren", wereldOrDefault("kathedraal_geveltoren", 2690, 290, -535));
        poi("z5_uitkijk_staartvin",  wereldOrDefault("staartvin_top", 2905, 248, -520));
        poi("z5_uitkijk_sterrenwacht", wereldOrDefault("universiteit_sterrenwacht_top", 2772, 262, -440));
    }

    // ======================================================================
    //  KLIK-ZONES: welk blok een klik opvangt, per klikbaar id
    // ======================================================================
    public static final Map<String, BlockPos> KLIK = new LinkedHashMap<>();
    static {
        // The world names match some of the POIs, but these offsets apply only to the click
        // blocks; the fallback here gives 2807, 238, -520.
        KLIK.put("z5_lessenaar", wereldOrDefault("raadszaal_lessenaar", 2805, 237, -520).offset(2, 1, 0));
        // Fallback result after the offset: 2728, 215, -597.
        KLIK.put("z5_kastje",     wereldOrDefault("academie_kastjes", 2728, 215, -595).offset(0, 0, -2));
        // Fallback result after the offset: 2618, 218, -447.
        KLIK.put("z5_logboek",    wereldOrDefault("luchthaven_logboek", 2618, 217, -448).offset(0, 1, 1));
        KLIK.put("z5_flap",       wereldOrDefault("kathedraal_apsis", 2600, 225, -520));
    }

    // ======================================================================
    //  GEBIEDEN
    // ======================================================================

    /**
     * Een speel-gebied met z'n XZ-grenzen, hoogtebereik ({@code minY}..{@code maxY}) en
     * level-bereik ({@code minLv}..{@code maxLv}). {@code stad} geeft aan of het gebied een stad is.
     */
    public record Gebied(String id, int minX, int minZ, int maxX, int maxZ,
                         int minY, int maxY, int minLv, int maxLv, boolean stad) {}

    /**
     * An immutable list whose boxes overlap: luchthaven, staartpark and ooggaarde lie inside the
     * XZ box of z5_hoogvads, and z5_wolkwaldroom overlaps it on XZ and on heights 200 to 225, so
     * one point can match more than one entry.
     */
    public static final List<Gebied> GEBIEDEN = List.of(
            new Gebied("z5_hoogvads", 2440, -660, 3150, -380, 200, 320, 56, 60, true),
            new Gebied("z5_luchthaven", 2582, -466, 2680, -410, 200, 320, 56, 60, true),
            new Gebied("z5_staartpark", 2850, -580, 3150, -460, 200, 320, 56, 60, true),
            new Gebied("z5_ooggaarde",  2500, -625, 2580, -550, 200, 320, 56, 60, true),
            // de wolkwaldroom ligt lager en is geen stad
            new Gebied("z5_wolkwaldroom", 2540, -600, 2700, -440, 150, 225, 58, 60, false)
    );

    // ======================================================================
    //  DOELEN PER GEBIED
    // ======================================================================

    public static final Map<String, BlockPos> GEBIED_DOEL = new LinkedHashMap<>();
    static {
        // Keys match the Gebied ids above, and each of the five areas gets exactly one target.
        GEBIED_DOEL.put("z5_hoogvads",  LAAN);
        GEBIED_DOEL.put("z5_luchthaven", STATION);
        GEBIED_DOEL.put("z5_staartpark", STAARTPARK);
        GEBIED_DOEL.put("z5_ooggaarde",  OOGGAARDE);
        GEBIED_DOEL.put("z5_wolkwaldroom", WOLKWALDROOM);
    }

    // kampvuur per gebied (id -> plek)
    public static final Map<String, BlockPos> KAMPVUUR = new LinkedHashMap<>();
    // de baas per gebied
    public static final Map<String, BlockPos> BAAS = new LinkedHashMap<>();
    static {
        // Only the four areas with stad true get a campfire; z5_wolkwaldroom has none and holds
        // the only BAAS entry instead.
        KAMPVUUR.put("z5_luchthaven", wereldOrDefault("kampvuur_luchthaven", 2650, 237, -452));
        KAMPVUUR.put("z5_hoogvads",   wereldOrDefault("kampvuur_markt", 2735, 239, -505));
        KAMPVUUR.put("z5_staartpark", wereldOrDefault("kampvuur_staartpark", 2868, 236, -510));
        KAMPVUUR.put("z5_ooggaarde",  wereldOrDefault("kampvuur_ooggaarde", 2555, 240, -572));
        BAAS.put("z5_wolkwaldroom",   SPUITGAT);
    }
    /**
     * Built from KAMPVUUR after the static block above has filled it; read any earlier, get would
     * return null, which List.of rejects with a NullPointerException during class initialisation.
     */
    public static final List<BlockPos> KAMPVUREN = List.of(
            KAMPVUUR.get("z5_luchthaven"), KAMPVUUR.get("z5_hoogvads"),
            KAMPVUUR.get("z5_staartpark"), KAMPVUUR.get("z5_ooggaarde"));

    // de POI-ids van de uitkijkpunten
    public static final List<String> UITKIJK_IDS = List.of("z5_uitkijk_oog", "z5_uitkijk_geveltoren",
            "z5_uitkijk_staartvin", "z5_uitkijk_sterrenwacht");

    // vindbare geheimen en verzamelspullen
    public static final Map<String, BlockPos> KNUFFEL      = new LinkedHashMap<>();
    public static final Map<String, BlockPos> SCHAT        = new LinkedHashMap<>();
    public static final Map<String, BlockPos> BES          = new LinkedHashMap<>();
    public static final Map<String, BlockPos> BOL          = new LinkedHashMap<>();

    static {
        // 8 knuffels
        int[][] knuffelVallback = {{2690,290,-505},{2905,240,-540},{2545,241,-600},{2665,236,-418},
                {2775,262,-438},{2760,251,-548},{2835,260,-520},{2655,248,-540}};
        // Ids and world names count from 1 while the table counts from 0, so row 0 becomes
        // knuffel_1, read from geheim_knuffel_1.
        for (int i = 0; i < knuffelVallback.length; i++) {
            KNUFFEL.put("knuffel_" + (i + 1),
                    wereldOrDefault("geheim_knuffel_" + (i + 1),
                            knuffelVallback[i][0], knuffelVallback[i][1], knuffelVallback[i][2]));
        }
        // 3 schatten
        int[][] schatVallback = {{2912,236,-520},{2838,253,-530},{2540,241,-560}};
        // Paired with schatVallback by index; the loop runs over schatVallback.length, so schatId
        // needs at least as many entries. The world names stay numbered: staartvin comes from
        // geheim_schat_1.
        String[] schatId = {"staartvin", "troonzaal", "ooggaarde"};
        for (int i = 0; i < schatVallback.length; i++) {
            SCHAT.put(schatId[i], wereldOrDefault("geheim_schat_" + (i + 1),
                    schatVallback[i][0], schatVallback[i][1], schatVallback[i][2]));
        }
        // 8 wolkbessen
        int[][] besVallback = {{2860,236,-545},{2885,236,-548},{2900,236,-520},{2884,236,-492},
                {2862,236,-495},{2540,240,-575},{2548,240,-590},{2565,240,-585}};
        // bes_n comes from wolkbes_n with row n - 1 as fallback; the first five fallbacks lie
        // inside the staartpark box and the last three inside the ooggaarde box.
        for (int i = 0; i < besVallback.length; i++) {
            BES.put("bes_" + (i + 1),
                    wereldOrDefault("wolkbes_" + (i + 1),
                            besVallback[i][0], besVallback[i][1], besVallback[i][2]));
        }
        // 3 wolbollen
        int[][] bolVallback = {{2745,239,-528},{2818,253,-512},{2735,235,-472}};
        // bol_n comes from wolbol_n, with row n - 1 as fallback.
        for (int i = 0; i < bolVallback.length; i++) {
            BOL.put("bol_" + (i + 1),
                    wereldOrDefault("wolbol_" + (i + 1),
                            bolVallback[i][0], bolVallback[i][1], bolVallback[i][2]));
        }
    }

    // ======================================================================
    //  VIND-AFSTANDEN
    // ======================================================================

    public static final int VIND_STRAAL = 4;
    public static final int VIND_HOOGTE = 4;

    // ======================================================================
    //  CINEMATICS — vaste camera-routes
    // ======================================================================

    /** De route van de aankomst-scene; eindigt bij de aankomst-plek. */
    public static final Vec3[] AANKOMST_SCENE = {
            new Vec3(2420, 90, -470),
            new Vec3(2480, 200, -520),
            new Vec3(2470, 215, -455),
            new Vec3(2560, 230, -520),
            new Vec3(2580, 290, -400),
            new Vec3(2690, 260, -520),
            new Vec3(2640, 250, -405),
            Vec3.atCenterOf(AANKOMST)
    };

    public static final int[] AANKOMST_T = {0, 140, 260, 380};

    /** De ontmaskering in de raadszaal. */
    public static final Vec3[] ONTMASKER = {
            Vec3.atCenterOf(RAADSZAAL).add(8, 4, 8),
            Vec3.atCenterOf(RAADSZAAL).add(0, 1, 0),
            Vec3.atCenterOf(RAADSZAAL).add(-6, 3, -6),
            Vec3.atCenterOf(RAADSZAAL).add(0, 1.5, 0)
    };

    /** De vlucht van de spion: raadszaal, markt, spuitgat. */
    public static final Vec3[] VLUCHT_SPION = {
            Vec3.atCenterOf(RAADSZAAL),
            Vec3.atCenterOf(MARKT).add(0, 8, 0),
            Vec3.atCenterOf(SPUITGAT).add(0, 2, 0)
    };

    /** De herinnering vanuit de soepkeuken. */
    public static final Vec3[] HERINNERING = {
            Vec3.atCenterOf(SOEPKEUKEN).add(4, 6, 10),
            Vec3.atCenterOf(SOEPKEUKEN),
            new Vec3(2900, 280, -520),
            new Vec3(3400, 230, -520)
    };

    /** De droom: van het spuitgat naar de wolkwaldroom. */
    public static final Vec3[] DROOM = {
            Vec3.atCenterOf(SPUITGAT).add(0, 6, 0),
            Vec3.atCenterOf(SPUITGAT),
            Vec3.atCenterOf(WOLKWALDROOM).add(10, 6, 10),
            Vec3.atCenterOf(WOLKWALDROOM)
    };

    /** Het ontwaken, vanaf het balkon bij het oog. */
    public static final Vec3[] ONTWAKEN = {
            Vec3.atCenterOf(BALKON_OOG).add(6, 3, 6),
            new Vec3(2470, 225, -600),
            new Vec3(2420, 260, -660),
            new Vec3(2520, 230, -560)
    };

    /** De cliffhanger, vanaf de oostpier. */
    public static final Vec3[] CLIFFHANGER = {
            Vec3.atCenterOf(poi("z5_pier_oost")).add(0, 3, 0),
            new Vec3(3300, 250, -520),
            new Vec3(3150, 290, -500),
            new Vec3(3600, 240, -520)
    };
}

/*
 * Builds fixed tables that map names to positions for zone 4's story, and offers zone tests for
 * points. Each position comes from a world-place id resolved through Z4WereldPlekken. The static
 * initializers run top to bottom the first time any member of the class is touched, so one unknown
 * id makes w throw and the whole class fails to initialize. Every map is a LinkedHashMap, so
 * iterating it gives entries in the order written here. The camera arrays hold alternating camera
 * positions and look targets, built with v from the same world places.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;

/**
 * De plekken van zone 4 voor het verhaal: npc's, poi's, vindplekken, kampvuren, bazen en de
 * camerapunten van de scènes. Elke plek komt uit de gebouwde wereld ({@link Z4WereldPlekken}),
 * soms een paar blokken verschoven zodat twee npc's niet op één blok staan.
 */
public final class Z4VerhaalPlekken {

    private Z4VerhaalPlekken() {}

    /** Een wereldplek; een onbekende naam is een fout in deze lijst. */
    static BlockPos w(String id) {
        BlockPos b = Z4WereldPlekken.plek(id);
        // Throwing instead of returning null matters because every caller here runs inside a
        // static initializer. A wrong id therefore shows up as an ExceptionInInitializerError the
        // first time the class is used, instead of a null position reaching story code.
        if (b == null) throw new IllegalStateException("no zone-4 world place " + id);
        return b;
    }

    /** Een wereldplek, dx en dz verschoven; y blijft. */
    static BlockPos w(String id, int dx, int dz) {
        // offset returns a new position and leaves the shared world position unchanged. For
        // example, plein with (-4, 4) gives a block four west and four south of the square's
        // marker.
        return w(id).offset(dx, 0, dz);
    }

    /** Het midden van het blok boven de plek, verhoogd met dy. */
    static Vec3 v(String id, double dx, double dy, double dz) {
        // atBottomCenterOf adds 0.5 to x and z and keeps y, and then the offsets are added. For a
        // place at (10, 64, 20), v(id, -120, 90, 0) gives (-109.5, 154, 20.5).
        return Vec3.atBottomCenterOf(w(id)).add(dx, dy, dz);
    }

    // ======================================================================
    //  GEBIED
    // ======================================================================

    /** Of (x, z) in zone 4 ligt. */
    public static boolean zone4(double x, double z) {
        return Z4WereldPlekken.inZone4(x, z);
    }

    /** Of het punt in zone 4 ligt, en niet hoog in de lucht boven zone 5. */
    public static boolean zone4(double x, double y, double z) {
        // Only points at y 150 or higher that also lie in zone 5 are excluded. A point at y 160
        // over zone 5 is outside, while y 149 at the same x and z falls back to the two-argument
        // test.
        return zone4(x, z) && !(y >= 150 && VadsrijkZones.in(VadsrijkZones.Zone.Z5, x, z));
    }

    /** Waar het luchtschip uit zone 3 aanlegt. */
    public static final BlockPos LANDING = w("haven_3_4_landing");

    // ======================================================================
    //  NPC'S
    // ======================================================================

    public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();

    static {
        // Keys are NPC ids and values are their standing blocks. An entry either takes its own
        // marker place or is shifted a few blocks from a shared landmark, so NPCs on the same
        // landmark get distinct blocks.
        NPC.put("z4_havenmeester", w("gebouw.havenmeester.npc"));
        NPC.put("z4_zeilverhuur", w("gebouw.botenverhuur.npc"));
        NPC.put("z4_luchthaven", w("haven_3_4_kapitein"));
        NPC.put("z4_lampionmaker", w("gebouw.lampionwerkplaats.npc"));
        NPC.put("z4_bankier", w("gebouw.bank.npc"));
        NPC.put("z4_werkplaats", w("werkplaats_lampion", 2, 0));
        NPC.put("z4_winkel", w("gebouw.winkel.npc"));
        // The four square traders stand on the corners of an 8-by-8 block area around plein, at
        // (-4, 4), (4, 4), (-4, -4) and (4, -4).
        NPC.put("z4_smid", w("plein", -4, 4));
        NPC.put("z4_wapens", w("plein", 4, 4));
        NPC.put("z4_kleermaker", w("plein", -4, -4));
        NPC.put("z4_markt", w("plein", 4, -4));
        NPC.put("z4_kok", w("gebouw.kookhuis.npc"));
        NPC.put("z4_visser", w("werkplaats_visplek", 0, 2));
        NPC.put("z4_duinwachter", w("lampionduin_top", 2, 0));
        NPC.put("z4_oma_zeeschuim", w("gebouw.herberg.npc"));
        NPC.put("z4_kind_lampje", w("lampionmast", 2, 2));
        NPC.put("z4_kind_golfje", w("kade", 0, 2));
        NPC.put("z4_postguh", w("questbord", 0, 2));
        NPC.put("z4_danseres", w("strandfeest_dansvloer"));
        NPC.put("z4_schipper", w("haven_4_5_kapitein"));
        NPC.put("z4_opvang", w("npc_opvangleider"));
        NPC.put("z4_wasguh", w("knuffelwas", 2, 0));
        NPC.put("z4_soepguh", w("soepkraam", 0, 2));
        NPC.put("z4_grijsje", w("droogveld", 2, 0));
        NPC.put("z4_opa_dun", w("droogveld", -2, 2));
        // The two feast NPCs stand three blocks to either side of the feast spot along x, six
        // blocks apart.
        NPC.put("z4_vaaltje", w("knuffeltij_feest", 3, 0));
        NPC.put("z4_mama_pluis", w("knuffeltij_feest", -3, 0));
        NPC.put("z4_limonade", w("npc_limonadeguh"));
        NPC.put("z4_volleybal", w("strandfeest_volleybal", 0, 2));
        NPC.put("z4_feestguh", w("strandfeest_bar", -2, 0));
        NPC.put("z4_vliegermaker", w("gebouw.vliegerwerkplaats.npc"));
        NPC.put("z4_windmeester", w("vliegerwedstrijd_start", 2, 0));
        NPC.put("z4_duikmeester", w("npc_duikmeester"));
        NPC.put("z4_wachter", w("gebouw.vuurtorenwachter.npc"));
        NPC.put("z4_imker", w("npc_imker"));
        NPC.put("z4_madelief", w("kransenbank", 2, 0));
        NPC.put("z4_schelpie", w("mysterie_strand", 2, 0));
        NPC.put("z4_nevel", w("mysterie_flash"));
        NPC.put("z4_pierwachter", w("opstijgpier_begin", 0, 2));
        NPC.put("z4_hemelkapitein", w("opstijgpier", 0, 2));
    }

    // ======================================================================
    //  POI'S
    // ======================================================================

    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    /** De poi met deze id, of null. */
    @Nullable
    public static BlockPos poi(String id) { return POI.get(id); }

    static {
        // Several POIs reuse spots that the NPC, area or find tables also use, such as plein, kade
        // and werkplaats_visplek. The maps are independent, so equal values are allowed.
        POI.put("z4_plein", w("plein"));
        POI.put("z4_kade", w("kade"));
        POI.put("z4_knuffeltij", w("eiland_knuffeltij"));
        POI.put("z4_feestplek", w("knuffeltij_feest"));
        POI.put("z4_strandfeest", w("strandfeest_dansvloer"));
        POI.put("z4_strandfeest_kampvuur", w("kampvuur_strandfeest"));
        POI.put("z4_bloemeneiland", w("eiland_bloemeneiland"));
        POI.put("z4_koraalbaai", w("eiland_koraalbaai"));
        POI.put("z4_grotje_1", w("grotje_1"));
        POI.put("z4_vliegereiland", w("eiland_vliegereiland"));
        POI.put("z4_wedstrijdpaal", w("wedstrijdpaal"));
        POI.put("z4_vuurtoreneiland", w("eiland_vuurtoreneiland"));
        POI.put("z4_vuurtoren_top", w("vuurtoren_lamp"));
        POI.put("z4_wrak", w("wrak_ingang"));
        POI.put("z4_wrak_ruim", w("wrak_ruim"));
        POI.put("z4_mysterie", w("eiland_mysterie"));
        POI.put("z4_mysterie_poort", w("mysterie_poort"));
        POI.put("z4_pierkop", w("eiland_pierkop"));
        POI.put("z4_opstijgpier", w("opstijgpier"));
        POI.put("z4_cliffhanger", w("opstijgpier_cliffhanger"));
        POI.put("z4_schildpad", w("schildpad_rug"));
        POI.put("z4_vis_haven", w("werkplaats_visplek"));
        // z4_vis_kade and z4_kade hold the same block, so a lookup by either key gives the same
        // result.
        POI.put("z4_vis_kade", w("kade"));
        POI.put("z4_vis_koraal", w("werkplaats_koraalbank"));
        POI.put("z4_vis_wrak", w("wrak_aanleg"));
        POI.put("z4_vis_vuurtoren", w("boot_dok_vuurtoreneiland"));
    }

    // ======================================================================
    //  GEBIEDEN: doel, kampvuur en baas per gebied
    // ======================================================================

    public static final Map<String, BlockPos> GEBIED_DOEL = new LinkedHashMap<>();
    /**
     * KAMPVUUR and BAAS use the z4_ area keys of GEBIED_DOEL, but the key sets differ. z4_wrak and
     * z4_schildpad have a goal but no campfire, z4_lampionhaven has both, and only two areas have
     * a boss.
     */
    public static final Map<String, BlockPos> KAMPVUUR = new LinkedHashMap<>();
    public static final Map<String, BlockPos> BAAS = new LinkedHashMap<>();

    static {
        // Lampionhaven has no eiland_ place, so its goal is the square.
        GEBIED_DOEL.put("z4_lampionhaven", w("plein"));
        for (String e : new String[] {"knuffeltij", "strandfeest", "bloemeneiland", "koraalbaai",
                "vliegereiland", "vuurtoreneiland", "pierkop", "mysterie"}) {
            // Key and place name come from the same word: e = "pierkop" gives key z4_pierkop
            // mapped to eiland_pierkop. A new island therefore needs its word in this array and an
            // eiland_ place in the world.
            GEBIED_DOEL.put("z4_" + e, w("eiland_" + e));
        }
        GEBIED_DOEL.put("z4_wrak", w("wrak_ingang"));
        GEBIED_DOEL.put("z4_schildpad", w("schildpad_rug"));
        for (String e : new String[] {"lampionhaven", "knuffeltij", "strandfeest", "bloemeneiland",
                "koraalbaai", "vliegereiland", "vuurtoreneiland", "pierkop", "mysterie"}) {
            // Every campfire follows the kampvuur_ pattern, including lampionhaven: e = "mysterie"
            // maps z4_mysterie to kampvuur_mysterie.
            KAMPVUUR.put("z4_" + e, w("kampvuur_" + e));
        }
        BAAS.put("z4_koraalbaai", w("arena_zeeslurf"));
        BAAS.put("z4_wrak", w("arena_vliegervanger"));
    }

    // ======================================================================
    //  GEHEIMEN EN VINDPLEKKEN
    // ======================================================================

    public static final Map<String, BlockPos> KNUFFEL = new LinkedHashMap<>();
    public static final Map<String, BlockPos> SCHAT = new LinkedHashMap<>();
    public static final Map<String, BlockPos> UITZICHT = new LinkedHashMap<>();
    public static final Map<String, BlockPos> FLESSENPOST = new LinkedHashMap<>();
    /** De knuffels van Knuffeltij, die de vloed liet aanspoelen. */
    public static final Map<String, BlockPos> TIJKNUFFEL = new LinkedHashMap<>();
    /** De knuffels uit het wrak. */
    public static final Map<String, BlockPos> WRAKKNUFFEL = new LinkedHashMap<>();
    /** De vier grote knuffels; de ids lopen groot_1 tot groot_4. */
    public static final Map<String, BlockPos> GROTE_KNUFFEL = new LinkedHashMap<>();
    public static final Map<String, BlockPos> VLIEGERSPUL = new LinkedHashMap<>();
    public static final Map<String, BlockPos> PARELS = new LinkedHashMap<>();
    public static final Map<String, BlockPos> SCHELPEN = new LinkedHashMap<>();
    public static final Map<String, BlockPos> BIJTJES = new LinkedHashMap<>();
    public static final Map<String, BlockPos> BLOEMEN = new LinkedHashMap<>();
    public static final Map<String, BlockPos> LAMPIONHAKEN = new LinkedHashMap<>();
    /** De brieven in de mist; de ids lopen mistbrief_1 en verder. */
    public static final Map<String, BlockPos> MISTBRIEVEN = new LinkedHashMap<>();

    static {
        // Secret plush i takes world place geheim_knuffel_i for i from 1 to 6. A missing number in
        // the world stops class initialization.
        for (int i = 1; i <= 6; i++) KNUFFEL.put("knuffel_" + i, w("geheim_knuffel_" + i));
        String[] schat = {"lampionduin", "koraalgrot", "vliegerheuvel", "wrak"};
        // The array index decides the world place: lampionduin gets geheim_schat_1 and wrak gets
        // geheim_schat_4. Reordering the names therefore changes which treasure sits at which
        // spot.
        for (int i = 0; i < schat.length; i++) SCHAT.put(schat[i], w("geheim_schat_" + (i + 1)));
        for (String u : new String[] {"lampionduin", "pierkop", "vliegerheuvel", "vuurtoren"}) {
            // Each viewpoint id equals the suffix of its uitkijk_ world place.
            UITZICHT.put(u, w("uitkijk_" + u));
        }
        FLESSENPOST.put("fles_kade", w("kade", 3, 4));
        FLESSENPOST.put("fles_knuffeltij", w("boot_dok_knuffeltij_wal"));
        FLESSENPOST.put("fles_strand", w("boot_dok_strandfeest_wal"));
        FLESSENPOST.put("fles_mysterie", w("mysterie_strand", -3, 2));
        // tij_1 to tij_8 map one to one onto knuffeltij_knuffel_1 to knuffeltij_knuffel_8.
        for (int i = 1; i <= 8; i++) TIJKNUFFEL.put("tij_" + i, w("knuffeltij_knuffel_" + i));
        WRAKKNUFFEL.put("wrak_kooi", w("wrak_knuffelkooi"));
        WRAKKNUFFEL.put("wrak_kombuis", w("wrak_kombuis"));
        WRAKKNUFFEL.put("wrak_ruim", w("wrak_ruim", 0, 2));
        GROTE_KNUFFEL.put("groot_1", w("grotje_1"));
        GROTE_KNUFFEL.put("groot_2", w("grotje_2"));
        GROTE_KNUFFEL.put("groot_3", w("grotje_3"));
        // groot_4 breaks the grotje_ pattern and uses zeeslurf_grotje.
        GROTE_KNUFFEL.put("groot_4", w("zeeslurf_grotje"));
        VLIEGERSPUL.put("vlieger_start", w("vliegerwedstrijd_start", 0, -3));
        VLIEGERSPUL.put("vlieger_finish", w("vliegerwedstrijd_finish"));
        VLIEGERSPUL.put("vlieger_werkplaats", w("werkplaats_vlieger", 2, 2));
        PARELS.put("parel_koraalbank", w("werkplaats_koraalbank", 0, 3));
        PARELS.put("parel_duiksteiger", w("duiksteiger_eind"));
        PARELS.put("parel_wrak", w("wrak_schat", 2, 0));
        SCHELPEN.put("schelp_strandfeest", w("boot_dok_strandfeest_wal", 3, 0));
        SCHELPEN.put("schelp_bloemeneiland", w("boot_dok_bloemeneiland_wal", 3, 0));
        SCHELPEN.put("schelp_mysterie", w("mysterie_strand", 0, 3));
        BIJTJES.put("bij_korven", w("bijenkorven", 2, 0));
        BIJTJES.put("bij_picknick", w("picknick_3", 0, 2));
        BLOEMEN.put("bloem_picknick_1", w("picknick_1", 2, 0));
        BLOEMEN.put("bloem_picknick_2", w("picknick_2", 2, 0));
        BLOEMEN.put("bloem_kransenbank", w("kransenbank", 0, 2));
        LAMPIONHAKEN.put("haak_mast", w("lampionmast", 0, 2));
        LAMPIONHAKEN.put("haak_werkplaats", w("werkplaats_lampion", 0, 2));
        LAMPIONHAKEN.put("haak_terras", w("visrestaurant_terras"));
        // Each letter steps four blocks along x and two back on z from the beach marker. For i =
        // 1, 2 and 3 the offsets are (4, -2), (8, -2) and (12, -2), apart from the other shifted
        // finds on mysterie_strand at (2, 0), (-3, 2) and (0, 3).
        for (int i = 1; i <= 3; i++) MISTBRIEVEN.put("mistbrief_" + i, w("mysterie_strand", 4 * i, -2));
    }

    // ======================================================================
    //  SCÈNES: camerapunten, telkens een positie en het punt waar ze naar kijkt
    // ======================================================================

    /** Tijdstippen (ticks) van de openingscamera; per tijdstip twee punten in {@link #OPENING}. */
    public static final int[] OPENING_T = {0, 110, 220, 320, 400};

    /** Van de wolken boven zee over de eilanden, langs de walvis en Knuffeltij naar de landing. */
    public static final Vec3[] OPENING = {
            v("haven_3_4_landing", -120, 90, 0), v("eiland_knuffeltij", 0, 0, 0),
            v("eiland_knuffeltij", -60, 60, 40), v("eiland_bloemeneiland", 0, 0, 0),
            v("eiland_koraalbaai", -40, 50, 60), v("eiland_vuurtoreneiland", 0, 0, 0),
            v("eiland_knuffeltij", 30, 25, 30), v("knuffeltij_feest", 0, 0, 0),
            v("haven_3_4_landing", 40, 20, 10), v("plein", 0, 2, 0)};

    /** De mist boven het mysterie-eiland; het zesde punt is het oog. */
    public static final Vec3[] MIST = {
            v("mysterie_strand", -40, 20, 10), v("mysterie_poort", 0, 0, 0),
            v("mysterie_strand", -10, 8, 4), v("mysterie_poort", 0, 2, 0),
            v("mysterie_poort", 0, 6, 14), v("mysterie_flash", 0, 0, 0)};

    /** Het feest op Knuffeltij. */
    public static final Vec3 FEEST = v("knuffeltij_feest", 0, 0, 0);
    /**
     * Like OPENING and MIST, this array alternates a camera position and its look target. In
     * OPENING the pairs line up with the OPENING_T ticks, so each added tick needs two more
     * points. Here three pairs circle the feast, and the last one looks eight blocks above it.
     * FEEST is declared first because this initializer reads it.
     */
    public static final Vec3[] FEEST_SCENE = {
            v("knuffeltij_feest", -20, 12, 16), FEEST,
            v("knuffeltij_feest", 12, 6, 12), FEEST,
            v("knuffeltij_feest", 0, 20, -20), FEEST.add(0, 8, 0)};

    /** De wolkwal hoog boven de pierkop; de kop wijst naar het westen. */
    public static final Vec3 WALVIS_KOP = v("opstijgpier", 20, 140, 45);
    /**
     * The back lies 200 blocks east of the head and 35 above it (x +20 versus +220, y 140 versus
     * 175), which puts the head at the western end.
     */
    public static final Vec3 WALVIS_RUG = v("opstijgpier", 220, 175, 45);
    /**
     * Two pairs: the first shot looks at the head, the second at the back.
     */
    public static final Vec3[] WOLKWAL = {
            v("opstijgpier", -30, 30, 0), WALVIS_KOP,
            v("opstijgpier", -10, 60, -40), WALVIS_RUG};

    /** De cliffhanger aan het eind van de opstijgpier; de cape blijft op de pier achter. */
    public static final Vec3 CAPE = v("opstijgpier_cliffhanger", 0, 0, 0);
    /**
     * Four pairs. The last two close in on the cape, first from (-8, 4, 6) and then from (-3, 2,
     * 3) relative to the cliffhanger spot.
     */
    public static final Vec3[] CLIFF = {
            v("opstijgpier_begin", -20, 10, 10), v("opstijgpier", 0, 0, 0),
            v("opstijgpier", -10, 30, 20), WALVIS_KOP,
            v("opstijgpier_cliffhanger", -8, 4, 6), CAPE,
            v("opstijgpier_cliffhanger", -3, 2, 3), CAPE};
}

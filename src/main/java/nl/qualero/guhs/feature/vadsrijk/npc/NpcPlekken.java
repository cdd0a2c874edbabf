/*
 * Holds fixed world positions for NPCs, points of interest, campfires, boss doors, finds and
 * camera or flight paths as public static constants and insertion-ordered maps. Most positions are
 * looked up by name through WereldPlekken, some are shifted sideways by a block offset, and the
 * rest are literal coordinates. Everything is built once when the class is initialised, in textual
 * order, so a map's static block can only reuse a constant declared above it. poi and hoogteVan
 * are the two lookups over this data.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

public final class NpcPlekken {
    private NpcPlekken() {
    }


    /**
     * Builds a position from literal coordinates; such positions do not follow changes in
     * WereldPlekken.
     */
    static BlockPos p(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    /**
     * Resolves a named place through WereldPlekken.plek at class initialisation, so each constant
     * keeps the position the name had at that moment.
     */
    static BlockPos w(String id) {
        return WereldPlekken.plek(id);
    }

    /**
     * Shifts a named place horizontally and keeps its height, e.g. w("training", -5, -1) is the
     * training spot moved 5 blocks toward negative x and 1 toward negative z.
     */
    static BlockPos w(String id, int dx, int dz) {
        return WereldPlekken.plek(id).offset(dx, 0, dz);
    }


    /**
     * Same position as KAMP_AANKOMST_TERUG; both read WereldPlekken.KAMP_LANDING.
     */
    public static final BlockPos DOK = WereldPlekken.KAMP_LANDING;

    public static final BlockPos KAMPPLEIN = w("kampvuur_kamp");

    public static final BlockPos ORDETENT = w("ordetent");

    public static final BlockPos TRAINING = w("training");

    public static final BlockPos TEMPELTJE = w("tempeltje");

    /**
     * Also used twice as a value in BAAS, so moving this centre moves both of those entries.
     */
    public static final BlockPos KAMPVIJVER = w("arena_klodderreus.centrum");

    public static final int KAMPVIJVER_STRAAL = 26;

    public static final BlockPos KAMPVIJVER_DEUR = w("arena_klodderreus.deur");

    public static final BlockPos VUURTOREN = w("kampvuur_vuurtoren");

    public static final BlockPos PLEIN = w("plein");

    /**
     * The Mika stall position moved 10 blocks along x, with the same y and z; MIKA_KRAAM below is
     * the unshifted stall.
     */
    public static final BlockPos MARKT = w("mika_spion_kraam", 10, 0);

    /**
     * Takes the voor() position of the first entry in WereldPlekken.DEUREN.
     */
    public static final BlockPos ORDETEMPEL = WereldPlekken.DEUREN.get(0).voor();


    public static final BlockPos HAVEN = WereldPlekken.HAVEN_BEL;

    public static final BlockPos HAVEN_AANKOMST = WereldPlekken.HAVEN_LANDING;

    public static final BlockPos MIKA_KRAAM = w("mika_spion_kraam");

    public static final BlockPos KONING_KLODDER_ARENA = w("arena_koning_klodder.centrum");

    public static final BlockPos GROTKAMP = w("kampvuur_druipgrotten_1");

    /**
     * Literal position 4 blocks further along x and 2 along z than the tempelwachter_steeltje
     * entry in NPC.
     */
    public static final BlockPos ZWAMTEMPEL_TRAP = p(330, 152, -380);


    /**
     * NPC id to spawn position, in insertion order, so iterating gives the order of the puts
     * below. Entries mix named places, offset places, a VadsrijkZones.kamp result and literal
     * coordinates, and akim_kaasguh reuses the MIKA_KRAAM position.
     */
    public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();

    static {
        NPC.put("rekruteerder", w("aankomst", 1, 4));
        NPC.put("kapitein", w("luchtschip_kapitein"));
        NPC.put("kok", w("kampvuur_kamp", 4, 4));
        NPC.put("priesteres", w("tempeltje"));
        NPC.put("trainer_ridder", w("training", -5, -1));
        NPC.put("trainer_jager", w("training", 5, -1));
        NPC.put("trainer_magier", w("training", 0, 6));
        NPC.put("visser_dobber", VadsrijkZones.kamp(36, 87, 1072));
        NPC.put("grootmeester", w("ordetempel_binnen"));
        NPC.put("smid", w("gebouw.smidse.1.binnen"));
        NPC.put("winkelier", w("gebouw.kruidenier.1.binnen"));
        NPC.put("wapenhandelaar", w("gebouw.uitrusting.1.binnen"));
        NPC.put("marktmeester", w("gebouw.veilinghuis.1.binnen"));
        NPC.put("bankier", w("gebouw.bank.1.binnen"));
        NPC.put("kleermaker", w("gebouw.kleermaker.1.binnen"));
        NPC.put("klerk", w("questbord", 2, 1));
        NPC.put("stalmeester", w("stal.binnen"));
        NPC.put("havenmeester", w("gebouw.havenmeester.1.binnen"));
        NPC.put("luchtschipper", w("luchtschip_haven_kapitein"));
        NPC.put("akim_kaasguh", MIKA_KRAAM);
        // From here on, most entries are literal coordinates at y 64, so moving named places in
        // WereldPlekken does not move them.
        NPC.put("oma_truus", p(-18, 64, 36));
        NPC.put("bakker_bram", p(23, 64, 61));
        NPC.put("kleine_kiki", p(6, 64, 44));
        NPC.put("dichter_daan", p(-10, 64, 64));
        NPC.put("postguh_pim", p(12, 64, 30));
        NPC.put("tuinier_tilly", p(30, 64, 36));
        NPC.put("muzikant_mo", p(-4, 64, 56));
        NPC.put("professor_pluis", p(-20, 64, 24));
        NPC.put("ridder_rammel", p(16, 64, 74));
        NPC.put("kapster_fohnie", p(-22, 64, 62));
        NPC.put("schilder_sien", p(-30, 64, 40));
        NPC.put("slaapkop_sjors", p(24, 64, 44));
        NPC.put("koopman_kees", p(-12, 64, 76));
        NPC.put("weerguh_wolkje", p(8, 64, 22));
        NPC.put("tweeling_tip", p(-8, 64, 42));
        NPC.put("wachter_dikkie", p(5, 64, 80));
        NPC.put("boswachter_mos", w("kampvuur_sporenwoud_1", 6, -4));
        NPC.put("tweeling_tap", p(-382, 68, 62));

        // These two entries are added last, so they come last when NPC is iterated.
        NPC.put("mijnwerker_mopje", w("npc_mopje"));
        NPC.put("tempelwachter_steeltje", p(326, 152, -382));
    }

    /**
     * Twelve entries, three per area. The last one is offset from a campfire place rather than
     * read from a ridder_ place like the others.
     */
    public static final Map<String, BlockPos> KAMPWACHT = new LinkedHashMap<>();

    static {
        KAMPWACHT.put("kampwacht_weide_1", w("ridder_klodderweide_1"));
        KAMPWACHT.put("kampwacht_weide_2", w("ridder_klodderweide_2"));
        KAMPWACHT.put("kampwacht_weide_3", w("ridder_klodderweide_3"));
        KAMPWACHT.put("kampwacht_woud_1", w("ridder_sporenwoud_1"));
        KAMPWACHT.put("kampwacht_woud_2", w("ridder_sporenwoud_2"));
        KAMPWACHT.put("kampwacht_woud_3", w("ridder_sporenwoud_3"));
        KAMPWACHT.put("kampwacht_grotten_1", w("ridder_druipgrotten_1"));
        KAMPWACHT.put("kampwacht_grotten_2", w("ridder_druipgrotten_2"));
        KAMPWACHT.put("kampwacht_grotten_3", w("ridder_druipgrotten_3"));
        KAMPWACHT.put("kampwacht_tempel_1", w("ridder_zwamtempel_1"));
        KAMPWACHT.put("kampwacht_tempel_2", w("ridder_zwamtempel_2"));
        KAMPWACHT.put("kampwacht_tempel_3", w("kampvuur_zwamtempel_trap", 2, 2));
    }


    /**
     * Looked up by poi(). kampplein, vuurtoren and grotkamp reuse constants declared above; if
     * those constants were moved below this block, the map would hold null for them.
     */
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    static {
        POI.put("kampplein", KAMPPLEIN);
        POI.put("vuurtoren", VUURTOREN);
        POI.put("dobberhoed", w("quest_dobber_hoed"));
        POI.put("kampvuur_weide_1", w("kampvuur_klodderweide_1"));
        POI.put("kampvuur_woud_1", w("kampvuur_sporenwoud_1"));
        POI.put("grotkamp", GROTKAMP);
        POI.put("tempelpoort", w("deur_zwamtempel.voor"));
        POI.put("hoedhupperwei", w("hoedhupperwei"));
        POI.put("tuba", w("quest_tuba"));
        POI.put("kristalkamer", w("kristalkamer"));
        // The three litteken_ entries are literal coordinates, not named places.
        POI.put("litteken_weide", p(380, 68, 320));
        POI.put("litteken_woud", p(-240, 68, 300));
        POI.put("litteken_tempel", p(145, 88, -265));
        POI.put("uitkijk_klodderkijk", w("uitkijk_klodderkijk"));
        POI.put("uitkijk_zwamnaald", w("uitkijk_zwamnaald"));
        POI.put("uitkijk_druipspits", w("uitkijk_druipspits"));
        POI.put("uitkijk_haventand", w("uitkijk_haventand"));
        POI.put("uitkijk_slijmnaald", w("uitkijk_slijmnaald"));
        // The lantern numbers do not follow the lichtstralen indexes: lantern 1 uses index 3,
        // lantern 2 index 1, lantern 3 index 2, and open_plek index 4.
        POI.put("hert_lantaarn_1", w("lichtstralen.3"));
        POI.put("hert_lantaarn_2", w("lichtstralen.1"));
        POI.put("hert_lantaarn_3", w("lichtstralen.2"));
        POI.put("hert_open_plek", w("lichtstralen.4"));
    }

    /**
     * GEBIED_DOEL and KAMPVUUR use the same seven keys in the same order. Both map knuffelkamp to
     * KAMPPLEIN, klodderweide to kampvuur_klodderweide_1 and sporenwoud to kampvuur_sporenwoud_1;
     * they differ for the other four keys.
     */
    public static final Map<String, BlockPos> GEBIED_DOEL = new LinkedHashMap<>();
    static {
        GEBIED_DOEL.put("knuffelkamp", KAMPPLEIN);
        GEBIED_DOEL.put("zwamzoet", PLEIN);
        GEBIED_DOEL.put("haven", HAVEN_AANKOMST);
        GEBIED_DOEL.put("klodderweide", w("kampvuur_klodderweide_1"));
        GEBIED_DOEL.put("sporenwoud", w("kampvuur_sporenwoud_1"));
        GEBIED_DOEL.put("druipgrotten", w("grot_ingangen.1"));
        GEBIED_DOEL.put("zwamtempel", w("deur_zwamtempel.voor"));
    }

    public static final Map<String, BlockPos> KAMPVUUR = new LinkedHashMap<>();
    static {
        KAMPVUUR.put("knuffelkamp", KAMPPLEIN);
        KAMPVUUR.put("zwamzoet", w("kampvuur_zwamzoet"));
        KAMPVUUR.put("haven", w("kampvuur_haven"));
        KAMPVUUR.put("klodderweide", w("kampvuur_klodderweide_1"));
        KAMPVUUR.put("sporenwoud", w("kampvuur_sporenwoud_1"));
        KAMPVUUR.put("druipgrotten", GROTKAMP);
        KAMPVUUR.put("zwamtempel", w("kampvuur_zwamtempel_1"));
    }

    /**
     * vr_klodderreus and knuffelkamp map to the same KAMPVIJVER position. The other two keys use
     * arena door places.
     */
    public static final Map<String, BlockPos> BAAS = new LinkedHashMap<>();
    static {
        BAAS.put("vr_klodderreus", KAMPVIJVER);
        BAAS.put("knuffelkamp", KAMPVIJVER);
        BAAS.put("klodderweide", w("arena_koning_klodder.deur"));
        BAAS.put("zwamtempel", w("arena_opperzwam.deur"));
    }

    /**
     * POI_HOOGTE and UITKIJK_HOOGTE hold the same values that hoogteVan returns as literals, so
     * changing one without the other makes them disagree.
     */
    public static final double POI_STRAAL = 6.0;
    public static final double POI_HOOGTE = 10.0;
    public static final double UITKIJK_HOOGTE = 40.0;

    public static final Map<String, BlockPos> AANWIJZING = new LinkedHashMap<>();
    static {
        AANWIJZING.put("pluisplukje", w("mika_aanwijzing_1"));
        AANWIJZING.put("pootjes", w("mika_aanwijzing_2"));
        AANWIJZING.put("vermomming", w("mika_aanwijzing_3"));
        AANWIJZING.put("krassen", w("mika_aanwijzing_4"));
        AANWIJZING.put("uitkijkpost", w("mika_aanwijzing_5"));
    }

    public static final Map<String, BlockPos> SCHAT = new LinkedHashMap<>();
    static {
        // Shifted from the kristalkamer place that POI uses, by -2 on x and -4 on z.
        SCHAT.put("kristalkamer", w("kristalkamer", -2, -4));
        SCHAT.put("waterval", w("geheim_waterval"));
        SCHAT.put("slaapheuvel", w("geheim_slaapheuvel"));
        SCHAT.put("schildpad", w("geheim_schildpad"));
        SCHAT.put("vuurtorenkelder", w("geheim_vuurtorenkelder"));
        SCHAT.put("hoedenschat", w("geheim_hoedenschat"));
    }

    public static final Map<String, BlockPos> KNUFFEL = new LinkedHashMap<>();
    static {
        KNUFFEL.put("vuurtoren", w("knuffel_1"));
        KNUFFEL.put("tentje", w("knuffel_2"));
        KNUFFEL.put("plein", w("knuffel_3"));
        KNUFFEL.put("steeltje", w("knuffel_4"));
        KNUFFEL.put("haven", w("knuffel_5"));
        KNUFFEL.put("slaapheuvel", w("knuffel_6"));
        KNUFFEL.put("weidevijver", w("knuffel_7"));
        KNUFFEL.put("holle_boom", w("knuffel_8"));
        KNUFFEL.put("druipnis", w("knuffel_9"));
        KNUFFEL.put("tempeltrap", w("knuffel_10"));
    }

    public static final double VIND_STRAAL = 4.0;
    public static final double VIND_HOOGTE = 8.0;


    /**
     * Eight entries; all but the sixth go through VadsrijkZones.kampMeng, and the sixth is a plain
     * Vec3 used as written. Array order is kept as declared.
     */
    public static final Vec3[] OPENING = {
            VadsrijkZones.kampMeng(190.0, 78.0, 1260.0), VadsrijkZones.kampMeng(10.0, 82.0, 1110.0),
            VadsrijkZones.kampMeng(70.0, 72.0, 1180.0), VadsrijkZones.kampMeng(0.0, 74.0, 1120.0),
            VadsrijkZones.kampMeng(20.0, 90.0, 1150.0), new Vec3(0.0, 140.0, 0.0),
            VadsrijkZones.kampMeng(1.0, 67.0, 1134.0), VadsrijkZones.kampMeng(0.0, 73.0, 1118.0),
    };
    public static final Vec3[] BAM = {
            VadsrijkZones.kampMeng(0.0, 89.0, 1031.0), VadsrijkZones.kampMeng(60.0, 120.0, 960.0),
            VadsrijkZones.kampMeng(-4.0, 89.0, 1033.0), VadsrijkZones.kampMeng(-40.0, 125.0, 1060.0),
            VadsrijkZones.kampMeng(30.0, 93.0, 1045.0), VadsrijkZones.kampMeng(54.0, 87.0, 1069.0),
    };
    public static final Vec3 DRAAK_VAN = VadsrijkZones.kampMeng(260.0, 140.0, 880.0);
    public static final Vec3 DRAAK_NAAR = VadsrijkZones.kampMeng(-260.0, 130.0, 1180.0);
    /**
     * Mixes kampMeng results with plain Vec3 points. Its sixth point (86, 90, 488) is also the
     * first point of VLUCHT_NAAR_KAMP.
     */
    public static final Vec3[] VLUCHT_NAAR_STAD = {
            VadsrijkZones.kampMeng(100.0, 95.0, 1012.0), VadsrijkZones.kampMeng(90.0, 100.0, 900.0),
            VadsrijkZones.kampMeng(95.0, 120.0, 820.0), new Vec3(0.0, 150.0, 0.0),
            VadsrijkZones.kampMeng(90.0, 105.0, 560.0), new Vec3(86.0, 90.0, 488.0),
            new Vec3(88.0, 72.0, 494.0), new Vec3(60.0, 67.0, 470.0),
    };
    public static final Vec3[] VLUCHT_NAAR_KAMP = {
            new Vec3(86.0, 90.0, 488.0), VadsrijkZones.kampMeng(95.0, 100.0, 600.0),
            VadsrijkZones.kampMeng(95.0, 110.0, 760.0), VadsrijkZones.kampMeng(96.0, 90.0, 1015.0),
            VadsrijkZones.kampMeng(100.0, 92.0, 1010.0), VadsrijkZones.kampMeng(80.0, 88.0, 1020.0),
    };
    /**
     * All six points are plain Vec3 values, none of them passed through kampMeng.
     */
    public static final Vec3[] CLIFFHANGER = {
            new Vec3(4.0, 184.0, -18.0),
            new Vec3(0.0, 182.0, -35.0),
            new Vec3(10.0, 195.0, -10.0),
            new Vec3(600.0, 240.0, -900.0),
            new Vec3(-20.0, 205.0, 30.0),
            new Vec3(500.0, 250.0, -800.0),
    };
    public static final BlockPos KAMP_AANKOMST_TERUG = WereldPlekken.KAMP_LANDING;

    /**
     * Returns null for an id that has no entry in POI, e.g. any id not put in its static block.
     */
    @Nullable
    public static BlockPos poi(String id) {
        return POI.get(id);
    }

    /**
     * Chooses the height by id prefix alone, without checking that the id is in POI:
     * "uitkijk_zwamnaald" gives 40.0 and "tuba" gives 10.0. A null argument throws
     * NullPointerException.
     */
    public static double hoogteVan(String poi) {
        return poi.startsWith("uitkijk_") ? 40.0 : 10.0;
    }
}

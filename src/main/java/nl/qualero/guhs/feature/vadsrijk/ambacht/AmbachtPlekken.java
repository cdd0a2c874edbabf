/*
 * Keeps a registry of gathering groups and crafting workshops across all zones. The static
 * initializer fills it when the class loads, and the public groep, korfGroep and werkplaats
 * methods can add more later. Each Groep and Werkplaats stores only a zone number and a poi id.
 * Its block position is looked up on demand through plek, which picks a position source by id
 * prefix or by zone and may return null. registerGroep and werkplaats reject an id that is already
 * listed, found by a linear scan of the shared lists. A group's level comes from a zetLevel
 * override if one exists, otherwise from its tier, and the VAST and KIJK side tables mark
 * workshops as fixed and give them a separate poi to face.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/**
 * Het rooster van alle ambachtgroepen en ambacht-werkplaatsen van alle zones.
 */
public final class AmbachtPlekken {

    public static final int POSITIES = 4;
    /**
     * Default bounds of a group's emptying rhythm. Every group in the static table and every
     * korfGroep hive gets these two values, while groep uses the caller's values after raising
     * them to at least 5.
     */
    public static final int LEEG_MIN = 60;
    public static final int LEEG_MAX = 120;

    /** Waar de punten van een groep rond het anker gezocht worden. */
    public enum Zoek {
        GROND,
        STEEN,
        BOOM,
        WATER,
        BLOEM,
        KORAAL,
        KOPER
    }

    /** Een groep ambachtpunten rond een poi; leegMin/leegMax bepalen het ritme waarin de punten leeg raken. */
    public record Groep(String id, int zone, String poi, NodeSoort soort, int tier, int aantal, int straal, Zoek zoek, String honing, int leegMin, int leegMax) {

        /**
         * Short form without rhythm bounds; it fills leegMin and leegMax with LEEG_MIN and
         * LEEG_MAX.
         */
        public Groep(String id, int zone, String poi, NodeSoort soort, int tier, int aantal, int straal, Zoek zoek, String honing) {
            this(id, zone, poi, soort, tier, aantal, straal, zoek, honing,
                    LEEG_MIN, LEEG_MAX);
        }
        /**
         * The position is looked up on every call through plek with this group's zone and poi, so
         * it is null when the zone is outside 1 to 9 or the lookup does not know the poi.
         */
        @Nullable
        public BlockPos anker() { return plek(zone, poi); }
        public Ambacht ambacht() { return soort.ambacht; }

        /**
         * Ids starting with "pp_fruit_" report 2 whatever their tier, so a tier 5 group
         * "pp_fruit_x" gives 2. Every other group reports its tier.
         */
        public int uiterlijk() {
            return id.startsWith("pp_fruit_") ? 2 : tier;
        }

        /**
         * True only after zetLevel has stored an override for this exact id.
         */
        public boolean eigenLevel() {
            return LEVELS.containsKey(id);
        }

        /**
         * An override in LEVELS wins. Without one, hives use Imkeren.korfLevel(tier) and every
         * other kind uses AmbachtXp.tierLevel(tier), so a tier 3 KORF group without an override
         * gets korfLevel(3).
         */
        public int level() {
            var level = LEVELS.get(id);
            return level != null ? level : soort == NodeSoort.KORF ? Imkeren.korfLevel(tier) : AmbachtXp.tierLevel(tier);
        }
    }

    /** Een ambacht-npc met werkplaats bij een poi; zonder ambacht is het een bord. */
    public record Werkplaats(String npc, int zone, String poi, @Nullable Ambacht ambacht) {
        /**
         * Resolved the same way as a group's anchor, through plek on each call, and may be null.
         */
        @Nullable
        public BlockPos anker() { return plek(zone, poi); }
    }

    /** Per groep een eigen level, dat het van de tier afgeleide level vervangt. */
    private static final Map<String, Integer> LEVELS = new ConcurrentHashMap<>();
    /**
     * Registration order is kept: the static table comes first, then runtime registrations. Lookup
     * by id and honingSoorten both walk this order.
     */
    public static final List<Groep> GROEPEN = new ArrayList<>();
    public static final List<Werkplaats> WERKPLAATSEN = new ArrayList<>();
    /** Werkplaats-npc's die als vast zijn aangemeld. */
    public static final Set<String> VAST = ConcurrentHashMap.newKeySet();
    /** Aandachts-poi per werkplaats-npc. */
    public static final Map<String, String> KIJK = new ConcurrentHashMap<>();

    static {
        // ==== ZONE 1 ===========================================
        addGroep("z1_pluk_kamp",     1, "kampvuur_kamp",            NodeSoort.KRUID, 1, 6, 30, Zoek.GROND);
        // Static entries go through addGroep, which applies none of the clamping in the public
        // groep, so tier, count and radius are used exactly as written here. Their honing stays
        // empty and their rhythm uses the defaults.
        addGroep("z1_pluk_weide_1",  1, "kampvuur_klodderweide_1",  NodeSoort.KRUID, 1, 8, 40, Zoek.GROND);
        addGroep("z1_pluk_weide_2",  1, "kampvuur_klodderweide_2",  NodeSoort.KRUID, 1, 8, 40, Zoek.GROND);
        addGroep("z1_pluk_weide_3",  1, "kampvuur_klodderweide_3",  NodeSoort.KRUID, 1, 8, 40, Zoek.GROND);
        addGroep("z1_hout_bos_1",    1, "kampvuur_sporenwoud_1",    NodeSoort.HOUT,  1, 8, 40, Zoek.BOOM);
        addGroep("z1_hout_bos_2",    1, "kampvuur_sporenwoud_2",    NodeSoort.HOUT,  1, 8, 40, Zoek.BOOM);
        addGroep("z1_hout_bos_3",    1, "kampvuur_sporenwoud_3",    NodeSoort.HOUT,  1, 8, 40, Zoek.BOOM);
        addGroep("z1_mijn_grot_1",   1, "kampvuur_druipgrotten_1",  NodeSoort.ERTS,  1, 8, 36, Zoek.STEEN);
        addGroep("z1_mijn_grot_2",   1, "kampvuur_druipgrotten_2",  NodeSoort.ERTS,  1, 8, 36, Zoek.STEEN);
        addGroep("z1_mijn_grot_3",   1, "kampvuur_druipgrotten_3",  NodeSoort.ERTS,  1, 8, 36, Zoek.STEEN);
        addGroep("z1_mijn_tempel",   1, "kampvuur_zwamtempel_1",    NodeSoort.ERTS,  1, 6, 36, Zoek.STEEN);
        addGroep("z1_vis_vijver",    1, "vijver",                   NodeSoort.VIS,   1, 5, 24, Zoek.WATER);
        addGroep("z1_vis_waterval",  1, "waterval",                 NodeSoort.VIS,   1, 5, 28, Zoek.WATER);
        addGroep("z1_vis_haven",     1, "haven_z1_kamp_vertrek",    NodeSoort.VIS,   1, 6, 40, Zoek.WATER);
        addGroep("z1_vis_druipmeer", 1, "druipschacht_meer",        NodeSoort.VIS,   1, 3, 16, Zoek.WATER);

        // ==== ZONE 2 ===========================================
        addGroep("z2_pluk_helling_1",   2, "kampvuur_galmhellingen_1",  NodeSoort.KRUID, 2, 8, 40, Zoek.GROND);
        addGroep("z2_pluk_helling_2",   2, "kampvuur_galmhellingen_2",  NodeSoort.KRUID, 2, 8, 40, Zoek.GROND);
        addGroep("z2_pluk_helling_3",   2, "kampvuur_galmhellingen_3",  NodeSoort.KRUID, 2, 8, 40, Zoek.GROND);
        addGroep("z2_hout_kristalbos_1", 2, "kristalbos_1",              NodeSoort.HOUT,  2, 8, 40, Zoek.BOOM);
        addGroep("z2_hout_kristalbos_2", 2, "kristalbos_5",              NodeSoort.HOUT,  2, 8, 40, Zoek.BOOM);
        addGroep("z2_hout_kristalbos_3", 2, "kristalbos_9",              NodeSoort.HOUT,  2, 8, 40, Zoek.BOOM);
        addGroep("z2_mijn_kloof_1",     2, "kampvuur_splinterkloof_1",  NodeSoort.ERTS,  2, 8, 40, Zoek.STEEN);
        addGroep("z2_mijn_kloof_2",     2, "kampvuur_splinterkloof_3",  NodeSoort.ERTS,  2, 8, 40, Zoek.STEEN);
        addGroep("z2_mijn_kloof_3",     2, "kampvuur_splinterkloof_5",  NodeSoort.ERTS,  2, 8, 40, Zoek.STEEN);
        addGroep("z2_mijn_ijsgrot",     2, "geheim_ijsgrot",            NodeSoort.ERTS,  2, 3, 16, Zoek.STEEN);
        addGroep("z2_vis_meer_1",       2, "kampvuur_knuffelmeer_1",    NodeSoort.VIS,   2, 6, 40, Zoek.WATER);
        addGroep("z2_vis_meer_2",       2, "kampvuur_knuffelmeer_3",    NodeSoort.VIS,   2, 6, 40, Zoek.WATER);
        addGroep("z2_vis_bron",         2, "warmwaterbron",             NodeSoort.VIS,   2, 4, 24, Zoek.WATER);

        // ==== ZONE 3 ===========================================
        addGroep("z3_pluk_kever",      3, "lichtkeverbos",           NodeSoort.KRUID, 3, 8, 40, Zoek.GROND);
        addGroep("z3_pluk_bloesemdal", 3, "paddenbloesemdal",        NodeSoort.KRUID, 3, 8, 40, Zoek.GROND);
        addGroep("z3_pluk_mosvoet",    3, "kampvuur_mosvoet",        NodeSoort.KRUID, 3, 8, 40, Zoek.GROND);
        addGroep("z3_hout_kever",      3, "lichtkeverbos",   NodeSoort.HOUT,  3, 8, 44, Zoek.BOOM);
        addGroep("z3_hout_wortelweg",  3, "kampvuur_wortelweg_1", NodeSoort.HOUT,  3, 8, 44, Zoek.BOOM);
        addGroep("z3_hout_bloesemdal", 3, "paddenbloesemdal",        NodeSoort.HOUT,  3, 8, 44, Zoek.BOOM);
        addGroep("z3_mijn_gewelf",     3, "wortelgewelf",            NodeSoort.ERTS,  3, 8, 40, Zoek.STEEN);
        addGroep("z3_mijn_wortelgang_1", 3, "kampvuur_wortelgang_1", NodeSoort.ERTS,  3, 8, 36, Zoek.STEEN);
        addGroep("z3_mijn_wortelgang_2", 3, "kampvuur_wortelgang_2", NodeSoort.ERTS,  3, 8, 36, Zoek.STEEN);
        addGroep("z3_vis_moeras",      3, "honingmoeras",            NodeSoort.VIS,   3, 6, 40, Zoek.WATER);
        // This radius of 100 is taken as is, because static entries skip the minimum and maximum
        // checks.
        addGroep("z3_vis_waterrad",    3, "mosvoet_waterrad",        NodeSoort.VIS,   3, 5,100, Zoek.WATER);
        addGroep("z3_vis_honingvijver",3, "honingvijver_1",          NodeSoort.VIS,   3, 4, 24, Zoek.WATER);

        // ==== ZONE 4 ===========================================
        addGroep("z4_pluk_bloemeneiland", 4, "kampvuur_bloemeneiland", NodeSoort.KRUID, 4, 8, 40, Zoek.GROND);
        addGroep("z4_pluk_knuffeltij",    4, "kampvuur_knuffeltij",    NodeSoort.KRUID, 4, 8, 40, Zoek.GROND);
        addGroep("z4_pluk_strandfeest",   4, "kampvuur_strandfeest",   NodeSoort.KRUID, 4, 6, 36, Zoek.GROND);
        addGroep("z4_hout_vliegereiland", 4, "kampvuur_vliegereiland", NodeSoort.HOUT,  4, 8, 44, Zoek.BOOM);
        addGroep("z4_hout_vuurtoren",     4, "kampvuur_vuurtoreneiland", NodeSoort.HOUT,4, 6, 40, Zoek.BOOM);
        addGroep("z4_hout_mysterie",      4, "kampvuur_mysterie",      NodeSoort.HOUT,  4, 6, 40, Zoek.BOOM);
        addGroep("z4_mijn_pierkop",       4, "kampvuur_pierkop",       NodeSoort.ERTS,  4, 8, 36, Zoek.STEEN);
        addGroep("z4_mijn_vuurtoren",     4, "eiland_vuurtoreneiland", NodeSoort.ERTS,  4, 8, 40, Zoek.STEEN);
        addGroep("z4_mijn_mysterie",      4, "mysterie_strand",        NodeSoort.ERTS,  4, 6, 36, Zoek.STEEN);
        addGroep("z4_vis_haven",          4, "werkplaats_visplek",     NodeSoort.VIS,   4, 6, 32, Zoek.WATER);
        addGroep("z4_vis_kade",           4, "steiger_2_eind",         NodeSoort.VIS,   4, 5, 28, Zoek.WATER);
        addGroep("z4_vis_koraal",         4, "kampvuur_koraalbaai",    NodeSoort.VIS,   4, 6, 40, Zoek.WATER);
        addGroep("z4_vis_wrak",           4, "boot_dok_wrak",          NodeSoort.VIS,   4, 5, 32, Zoek.WATER);
        addGroep("z4_vis_vuurtoren",      4, "boot_dok_vuurtoreneiland",NodeSoort.VIS,  4, 5, 32, Zoek.WATER);
        // Diving groups search with Zoek.KORAAL rather than WATER, so their points are placed by a
        // different search rule from the fishing groups nearby.
        addGroep("z4_duik_koraalbaai",    4, "duiksteiger",            NodeSoort.DUIK,  4, 6, 30, Zoek.KORAAL);
        addGroep("z4_duik_grotjes",       4, "eiland_koraalbaai",      NodeSoort.DUIK,  4, 5, 36, Zoek.KORAAL);
        // ==== ZONE 5 ===========================================
        addGroep("z5_pluk_staartpark",   5, "staartpark_prieel",     NodeSoort.KRUID, 5, 8, 36, Zoek.GROND);
        addGroep("z5_pluk_ooggaarde",    5, "ooggaarde_tuin",        NodeSoort.KRUID, 5, 8, 30, Zoek.GROND);
        addGroep("z5_pluk_wolkbessen",   5, "wolkbes_3",             NodeSoort.KRUID, 5, 6, 30, Zoek.GROND);
        addGroep("z5_hout_staartpark_1", 5, "staartpark_boom_1",     NodeSoort.HOUT,  5, 6, 26, Zoek.BOOM);
        addGroep("z5_hout_staartpark_2", 5, "staartpark_boom_3",     NodeSoort.HOUT,  5, 6, 26, Zoek.BOOM);
        addGroep("z5_hout_ooggaarde",    5, "kampvuur_ooggaarde",    NodeSoort.HOUT,  5, 6, 30, Zoek.BOOM);
        addGroep("z5_mijn_noordvin",     5, "z5w_noordvin",          NodeSoort.ERTS,  5, 8, 30, Zoek.STEEN);
        addGroep("z5_mijn_zuidvin",      5, "z5w_zuidvin",           NodeSoort.ERTS,  5, 8, 30, Zoek.STEEN);
        addGroep("z5_mijn_staartvin",    5, "staartvin_top",         NodeSoort.ERTS,  5, 6, 26, Zoek.STEEN);
        addGroep("z5_vis_staartvijver",  5, "staartpark_vijver",     NodeSoort.VIS,   5, 5, 20, Zoek.WATER);
        addGroep("z5_vis_fontein",       5, "markt_fontein",         NodeSoort.VIS,   5, 3, 12, Zoek.WATER);
        addGroep("z5_vis_spuitgat",      5, "spuitgat_zuid",         NodeSoort.VIS,   5, 1, 28, Zoek.WATER);
        // ==== HONINGKORVEN =====================================
        korf("z3_korf_bloesemdal", "paddenbloesemdal", "bloesemhoning");
        korf("z3_korf_raatweide",  "raatweide_plein",  "schemerhoning");
        korf("z3_korf_kever",      "lichtkeverbos",    "wortelhoning");
        korf("z4_korf_bloemeneiland", 4, "bijenkorven", "lampionhoning");
        korf("z4_korf_duinen",        4, "kampvuur_strandfeest", "duinhoning");
        korf("z5_korf_staartpark",    5, "staartpark_prieel", "wolkenhoning");
        korf("z5_korf_ooggaarde",     5, "ooggaarde_tuin", "hemelhoning");
        // ==== WERKPLAATSEN =====================================
        addWerkplaats("amb_smid_z1",     1, "plein",        Ambacht.SMEDEN);
        addWerkplaats("amb_kok_z1",      1, "plein",        Ambacht.KOKEN);
        addWerkplaats("amb_verzamel_z1", 1, "plein",        Ambacht.VERZAMELEN);
        addWerkplaats("amb_vis_z1",      1, "plein",        Ambacht.VISSEN);
        addWerkplaats("amb_bord_z1",     1, "plein",        null);
        addWerkplaats("amb_smid_z2",     2, "plein",        Ambacht.SMEDEN);
        addWerkplaats("amb_kok_z2",      2, "plein",        Ambacht.KOKEN);
        addWerkplaats("amb_bord_z2",     2, "plein",        null);
        addWerkplaats("amb_smid_z3",     3, "markt",        Ambacht.SMEDEN);
        addWerkplaats("amb_kok_z3",      3, "markt",        Ambacht.KOKEN);
        addWerkplaats("amb_bord_z3",     3, "markt",        null);
        addWerkplaats("amb_bord_z4",     4, "plein",        null);
        addWerkplaats("amb_bord_z5",     5, "gilde_ingang", null);
    }

    private AmbachtPlekken() {}

    private static void addGroep(String id, int zone, String poi, NodeSoort s, int tier, int n, int straal, Zoek z) {
        // Fills in an empty honing and the default rhythm, then goes through the shared duplicate
        // check.
        registerGroep(new Groep(id, zone, poi, s, tier, n, straal, z, "", LEEG_MIN, LEEG_MAX));
    }

    // zonder zone: een korf in zone 3; de tier is gelijk aan de zone
    private static void korf(String id, String poi, String honing) {
        korf(id, 3, poi, honing);
    }

    private static void korf(String id, int zone, String poi, String honing) {
        // Every static hive gets 4 points, radius 36, Zoek.BLOEM and the default rhythm, with tier
        // set equal to the zone.
        registerGroep(new Groep(id, zone, poi, NodeSoort.KORF, zone, 4, 36, Zoek.BLOEM, honing,
                LEEG_MIN, LEEG_MAX));
    }

    /**
     * Synchronized on the class so that the duplicate check and the add happen under one lock.
     * When this runs from the static initializer, a repeated id throws and class initialization
     * fails with ExceptionInInitializerError.
     */
    private static synchronized void registerGroep(Groep g) {
        if (groep(g.id()) != null)
            throw new IllegalArgumentException("ambacht group id twice: " + g.id());
        GROEPEN.add(g);
    }

    /** Registreert een groep die zoekt zoals zijn soort; korven gaan via korfGroep. */
    public static Groep groep(String id, int zone, String poi, NodeSoort soort, int tier, int aantal, int straal, int leegMin, int leegMax) {
        // Uses the search rule of the node kind itself and then applies all of the clamping in the
        // full overload.
        return groep(id, zone, poi, soort, tier, aantal, straal, soort.zoek, leegMin, leegMax);
    }

    /**
     * The KORF check runs before anything is built, so a hive without a honey kind never reaches
     * GROEPEN.
     */
    public static Groep groep(String id, int zone, String poi, NodeSoort soort, int tier, int aantal, int straal, Zoek zoek, int leegMin, int leegMax) {
        // een korf heeft een honingsoort nodig
        if (soort == NodeSoort.KORF)
            throw new IllegalArgumentException("hives need a honey kind: use korfGroep");
        // Clamping examples: tier 0 becomes 1 and tier 9 becomes 7, aantal 0 becomes 1, straal 2
        // becomes 4. For the rhythm, leegMin 3 with leegMax 2 becomes 5 and 5, and 10 with 8
        // becomes 10 and 10, so leegMax is never below leegMin.
        Groep g = new Groep(id, zone, poi, soort, Math.max(1, Math.min(7, tier)), Math.max(1, aantal), Math.max(4, straal), zoek, "",
                Math.max(5, leegMin), Math.max(Math.max(5, leegMin), leegMax));
        registerGroep(g); return g;
    }

    /**
     * Applies the same tier, count and radius clamps as groep. The search is always BLOEM and the
     * rhythm is always the default, so no caller can set either for a hive.
     */
    public static Groep korfGroep(String id, int zone, String poi, int tier, String honing, int aantal, int straal) {
        Groep g = new Groep(id, zone, poi, NodeSoort.KORF, Math.max(1, Math.min(7, tier)), Math.max(1, aantal), Math.max(4, straal), Zoek.BLOEM, honing,
                LEEG_MIN, LEEG_MAX);
        registerGroep(g); return g;
    }

    /** Zet een eigen level (1..80) voor een bestaande groep; een onbekende id is een fout. */
    public static void zetLevel(String groep, int level) {
        // The existence check comes first, so LEVELS holds only ids that are registered. The level
        // is clamped, so 0 becomes 1 and 95 becomes 80, and a later call replaces an earlier
        // override.
        if (groep(groep) == null)
            throw new IllegalArgumentException("no ambacht group " + groep);
        LEVELS.put(groep, Math.max(1, Math.min(80, level)));
    }

    /**
     * Holds the same class lock as registerGroep. The duplicate check covers every entry in
     * WERKPLAATSEN, static ones included, and the npc joins VAST only after it has been added to
     * the list.
     */
    public static synchronized Werkplaats werkplaats(String npc, int zone, String poi, @Nullable Ambacht ambacht, boolean vast) {
        if (werkplaats(npc) != null)
            throw new IllegalArgumentException("ambacht workshop id twice: " + npc);
        Werkplaats w = new Werkplaats(npc, zone, poi, ambacht); WERKPLAATSEN.add(w);
        if (vast) VAST.add(npc);
        return w;
    }

    /**
     * Only stores the poi id. It is resolved later in kijkNaar, against the zone of the workshop
     * that is found under this npc.
     */
    public static void kijk(String npc, String poi) { KIJK.put(npc, poi); }
    @Nullable
    public static BlockPos kijkNaar(Werkplaats w) {
        // If no poi is stored, or plek cannot resolve it in the workshop's zone, the result falls
        // back to the anchor, which can itself be null.
        String k = KIJK.get(w.npc());
        BlockPos b = k == null ? null : plek(w.zone(), k);
        return b != null ? b : w.anker(); // zonder aandachts-poi: de werkplek zelf
    }

    /** De verschillende honingsoorten van alle korven, in volgorde van registratie. */
    public static List<String> honingSoorten() {
        // The contains check drops repeats and keeps first-seen order. With only the static table
        // this gives bloesemhoning, schemerhoning, wortelhoning, llampionhoning and so on through
        // hemelhoning.
        List<String> l = new ArrayList<>();
        for (var g : GROEPEN)
            if (g.soort() == NodeSoort.KORF && !l.contains(g.honing())) l.add(g.honing());
        return l;
    }

    /** De zones met minstens een groep, oplopend. */
    public static List<Integer> zones() {
        // TreeSet sorts the zones and removes duplicates, and List.copyOf returns an unmodifiable
        // list. With only the static table the result is 1 to 5, because workshops are not
        // counted.
        TreeSet<Integer> l = new TreeSet<>();
        for (var g : GROEPEN) l.add(g.zone());
        return List.copyOf(l);
    }

    private static void addWerkplaats(String npc, int zone, String poi, @Nullable Ambacht ambacht) {
        // Adds to the list directly, without the duplicate check or the VAST update that
        // werkplaats performs.
        WERKPLAATSEN.add(new Werkplaats(npc, zone, poi, ambacht));
    }

    @Nullable
    public static BlockPos plek(int zone, String id) {
        // poi's met een voorvoegsel komen uit hun eigen bron, de rest per zone
        if (id.startsWith("grot_")) return Grotten.plek(id);
        if (id.startsWith("nl_")) return NiemandslandHaken.plek(id);
        if (id.startsWith("pp_")) return PiepHaken.plek(id);
        // Each zone from 1 to 9 has its own lookup, and any other zone, such as 0, gives null.
        return switch (zone) {
            case 1 -> WereldPlekken.plek(id);
            case 2 -> Z2WereldPlekken.plek(id);
            case 3 -> Z3WereldPlekken.plek(id);
            case 4 -> Z4WereldPlekken.plek(id);
            case 5 -> Z5WereldPlekken.plek(id);
            case 6 -> Z6WereldPlekken.plek(id);
            case 7 -> Z7WereldPlekken.plek(id);
            case 8 -> Zone8Haken.plek(id);
            case 9 -> Zone9Haken.plek(id);
            default -> null;
        };
    }

    @Nullable
    public static Groep groep(String id) {
        // Linear scan that returns the first match in registration order, or null when no group
        // has this id.
        for (var g : GROEPEN) if (g.id().equals(id)) return g;
        return null;
    }

    @Nullable
    public static Werkplaats werkplaats(String npc) {
        // Linear scan that returns the first workshop registered with this npc id, or null when
        // there is none.
        for (var w : WERKPLAATSEN) if (w.npc().equals(npc)) return w;
        return null;
    }
}

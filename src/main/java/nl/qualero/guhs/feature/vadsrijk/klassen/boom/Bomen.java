/*
 * Builds the talent trees of the three classes as flat lists of nodes on a four-by-four grid. In
 * each tree, row 0 holds nodes costing 1 point, rows 1 and 2 hold nodes costing 2, and row 3 holds
 * nodes costing 3. Two free adv nodes sit outside the grid in row -1. As a side effect, the
 * builders fill the shared ICOON map and the exclusion map, so both are populated only after
 * ridder(), jager() or magier() has run. Calling a builder again rewrites the same entries and
 * leaves them unchanged. A prerequisite string "a|b" names two alternatives rather than two
 * requirements.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.boom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;

/** De talentbomen van de drie klassen, als platte lijsten. */
public final class Bomen {
    private Bomen() {}

    /** Het raster van de boom. */
    public static final int RIJEN = 4;

    /**
     * The nodes defined here only use columns 0 to 2.
     */
    public static final int KOLOMMEN = 4;

    /** Onderling uitsluitende paren (symmetrisch). */
    static final Map<String, Set<String>> UITGESLOTEN = new HashMap<>();

    /** Knoop-id -> itemId voor het icoon. */
    public static final Map<String, String> ICOON = new HashMap<>();

    /**
     * Returns 14 nodes: 12 grid nodes and 2 adv nodes. Every grid node together would cost 3 + 12
     * + 9 = 24 points, but the excluded pair limits a full build to 22.
     */
    public static List<BoomKnoop> ridder() {
        String k = "knuffelridder";
        List<BoomKnoop> l = new ArrayList<>();
        l.add(stat(k, "r_pluisvacht", 1, 0, 0,
                Stats.van(Stat.VADS, 80, Stat.VERDEDIGING, 5), "minecraft:pink_wool"));
        l.add(stat(k, "r_knuffelspier", 1, 0, 1,
                Stats.van(Stat.KRACHT, 5, Stat.KRITIEKSCHADE, 10), "minecraft:iron_ingot"));
        // Unlike the two row-0 nodes before it, this one is built with var, so it grants no stat
        // bonus even though it costs 1.
        l.add(var(k, "r_aanloop", 1, 0, 2, List.of(), "minecraft:feather"));
        l.add(var(k, "r_vuurkussen", 2, 1, 0, List.of("r_knuffelspier"), "minecraft:blaze_powder"));
        l.add(var(k, "r_slijmkussen", 2, 1, 1, List.of("r_knuffelspier"), "minecraft:slime_ball"));
        l.add(var(k, "r_doornknuffel", 2, 1, 2, List.of("r_pluisvacht"), "minecraft:sweet_berries"));
        l.add(var(k, "r_schokgolf", 2, 2, 0, List.of("r_aanloop"), "minecraft:mace"));
        l.add(var(k, "r_taai", 2, 2, 1, List.of("r_pluisvacht"), "minecraft:turtle_scute"));
        l.add(var(k, "r_beschermknuffel", 2, 2, 2, List.of("r_doornknuffel"), "minecraft:shield"));
        l.add(var(k, "r_reuzenkussen", 3, 3, 0, List.of("r_schokgolf"), "minecraft:white_bed"));
        // A single entry with two alternatives: either excluded row-1 node unlocks this one, so it
        // stays reachable whichever of the pair was chosen.
        l.add(var(k, "r_kussenstorm", 3, 3, 1, List.of("r_vuurkussen|r_slijmkussen"), "minecraft:wind_charge"));
        l.add(var(k, "r_bolwerk", 3, 3, 2, List.of("r_beschermknuffel"), "minecraft:totem_of_undying"));
        // Adv nodes cost nothing and have no prerequisites; their column comes from the id suffix
        // in adv().
        l.add(adv(k, "r_adv1", Stats.van(Stat.VERDEDIGING, 6, Stat.KRACHT, 3)));
        l.add(adv(k, "r_adv2", Stats.van(Stat.VADS, 120, Stat.HEALKRACHT, 10)));
        // Registered last, but it does not depend on the list, only on the two ids.
        sluitUit("r_vuurkussen", "r_slijmkussen");
        return l;
    }

    /**
     * In this tree all three row-0 nodes are stat nodes with a bonus, so its row 0 grants more
     * stats than the knight's.
     */
    public static List<BoomKnoop> jager() {
        String k = "pluisjager";
        List<BoomKnoop> l = new ArrayList<>();
        l.add(stat(k, "j_scherpoog", 1, 0, 0,
                Stats.van(Stat.KRITIEK, 6, Stat.KRITIEKSCHADE, 10), "minecraft:spyglass"));
        l.add(stat(k, "j_lichtvoetig", 1, 0, 1,
                Stats.van(Stat.LOOPSNELHEID, 10, Stat.VADS, 40), "minecraft:rabbit_foot"));
        l.add(stat(k, "j_snelle_pees", 1, 0, 2, Stats.van(Stat.AANVALSSNELHEID, 15), "minecraft:string"));
        l.add(var(k, "j_vuurregen", 2, 1, 0, List.of("j_scherpoog"), "minecraft:blaze_powder"));
        l.add(var(k, "j_kleefregen", 2, 1, 1, List.of("j_scherpoog"), "minecraft:slime_ball"));
        l.add(var(k, "j_doorboor", 2, 1, 2, List.of("j_snelle_pees"), "minecraft:spectral_arrow"));
        // This node skips row 1 and depends directly on a row-0 node, like its row-1 neighbours.
        l.add(var(k, "j_valkenoog", 2, 2, 0, List.of("j_scherpoog"), "minecraft:ender_eye"));
        l.add(var(k, "j_plakbom", 2, 2, 1, List.of("j_lichtvoetig"), "minecraft:honey_bottle"));
        l.add(var(k, "j_hartjespijl", 2, 2, 2, List.of("j_lichtvoetig"), "minecraft:glistering_melon_slice"));
        l.add(var(k, "j_vallende_ster", 3, 3, 0, List.of("j_valkenoog"), "minecraft:nether_star"));
        l.add(var(k, "j_pluizenmantel", 3, 3, 1, List.of("j_plakbom"), "minecraft:phantom_membrane"));
        l.add(var(k, "j_jachtroes", 3, 3, 2, List.of("j_doorboor"), "minecraft:crossbow"));
        l.add(adv(k, "j_adv1", Stats.van(Stat.BEHENDIGHEID, 4, Stat.LOOPSNELHEID, 5)));
        l.add(adv(k, "j_adv2", Stats.van(Stat.KRITIEK, 8, Stat.KRITIEKSCHADE, 15)));
        // The excluded pair shares a single parent, j_scherpoog.
        sluitUit("j_vuurregen", "j_kleefregen");
        return l;
    }

    /**
     * Same cost layout as the other trees; row 3's middle node again accepts either node of the
     * excluded pair.
     */
    public static List<BoomKnoop> magier() {
        String k = "vadsmagier";
        List<BoomKnoop> l = new ArrayList<>();
        l.add(stat(k, "m_wijs", 1, 0, 0, Stats.van(Stat.WIJSHEID, 6), "minecraft:book"));
        l.add(stat(k, "m_elementkenner", 1, 0, 1, Stats.van(Stat.ELEMENTSCHADE, 12),
                "minecraft:prismarine_crystals"));
        l.add(stat(k, "m_zachte_handjes", 1, 0, 2,
                Stats.van(Stat.HEALKRACHT, 15, Stat.VADS, 40), "minecraft:pink_petals"));
        l.add(var(k, "m_reuzenbal", 2, 1, 0, List.of("m_elementkenner"), "minecraft:fire_charge"));
        l.add(var(k, "m_drievuur", 2, 1, 1, List.of("m_elementkenner"), "minecraft:firework_star"));
        l.add(var(k, "m_glitterblink", 2, 1, 2, List.of("m_wijs"), "minecraft:ender_pearl"));
        l.add(var(k, "m_energievonk", 2, 2, 0, List.of("m_wijs"), "minecraft:glowstone_dust"));
        l.add(var(k, "m_grote_bron", 2, 2, 1, List.of("m_zachte_handjes"), "minecraft:beacon"));
        l.add(var(k, "m_bronschild", 2, 2, 2, List.of("m_zachte_handjes"), "minecraft:amethyst_shard"));
        l.add(var(k, "m_kettingbolt", 3, 3, 0, List.of("m_energievonk"), "minecraft:lightning_rod"));
        // Either fireball choice unlocks this node, matching the exclusion at the end of the
        // method.
        l.add(var(k, "m_meteoorregen", 3, 3, 1, List.of("m_reuzenbal|m_drievuur"), "minecraft:magma_block"));
        l.add(var(k, "m_tijdsprong", 3, 3, 2, List.of("m_glitterblink"), "minecraft:clock"));
        l.add(adv(k, "m_adv1", Stats.van(Stat.WIJSHEID, 4, Stat.VADS, 40)));
        l.add(adv(k, "m_adv2", Stats.van(Stat.COOLDOWNREDUCTIE, 10, Stat.ELEMENTSCHADE, 8)));
        sluitUit("m_reuzenbal", "m_drievuur");
        return l;
    }

    /** Knoop met een vaste statbonus en zonder vereisten. */
    private static BoomKnoop stat(String klasse, String id, int kosten, int rij, int kolom, Stats bonus, String icoon) {
        // Icons are keyed by node id alone, so the ids must be unique across all three trees.
        ICOON.put(id, icoon);
        // Stat nodes always have an empty prerequisite list and a null last field, whereas var and
        // adv pass the node's own id there.
        return new BoomKnoop(id, klasse, kosten, List.of(), rij, kolom, bonus, null);
    }

    /** Keuzeknoop zonder statbonus. */
    private static BoomKnoop var(String klasse, String id, int kosten, int rij, int kolom, List<String> vereist,
            String icoon) {
        ICOON.put(id, icoon);
        // The bonus is null, so only the last field, set to the node id, distinguishes the choice.
        return new BoomKnoop(id, klasse, kosten, vereist, rij, kolom, null, id);
    }

    /** Adv-pad-knoop: gratis, buiten het raster (rij -1). */
    private static BoomKnoop adv(String klasse, String id, Stats bonus) {
        // All adv nodes share one icon.
        ICOON.put(id, "minecraft:nether_star");
        // The column follows the id's last character: "r_adv1" gets column 0, while "r_adv2" or
        // any other ending gets column 1.
        return new BoomKnoop(id, klasse, 0, List.of(), -1, id.endsWith("1") ? 0 : 1, bonus, id);
    }

    private static void sluitUit(String a, String b) {
        // Both directions are stored, so sluitUit("a", "b") makes uitgesloten("a") contain "b" and
        // uitgesloten("b") contain "a".
        UITGESLOTEN.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        UITGESLOTEN.computeIfAbsent(b, k -> new HashSet<>()).add(a);
    }

    /** Heft de uitsluiting tussen twee knopen op. */
    public static void nietUitgesloten(String a, String b) {
        // Either id may be missing from the map; then that side is skipped, and emptied sets stay
        // in the map.
        Set<String> x = UITGESLOTEN.get(a);
        Set<String> y = UITGESLOTEN.get(b);
        if (x != null) x.remove(b);
        if (y != null) y.remove(a);
    }

    public static Set<String> uitgesloten(String id) {
        // Returns the map's own mutable set when one exists, otherwise an immutable empty set.
        return UITGESLOTEN.getOrDefault(id, Set.of());
    }

    /** Het id van de adv-pad-knoop van een klasse voor een stap ("r_adv1", "j_adv2", ...). */
    public static String advKnoop(String klasse, int stap) {
        // Any unrecognised class name falls back to "r". The step is not checked, so
        // advKnoop("vadsmagier", 2) gives "m_adv2", and advKnoop("pluisjager", 3) gives "j_adv3",
        // which no tree defines.
        String p = switch (klasse) {
            case "pluisjager" -> "j";
            case "vadsmagier" -> "m";
            default -> "r";
        };
        return p + "_adv" + stap;
    }

}

/*
 * Rebuilds the skill trees of three classes into a grid of rows and KOLOMMEN columns. A static
 * block registers layout tables and fallback nodes, and herindeel then applies them once. For each
 * class, herindeel adds missing spec nodes at row -1. It then moves every listed node to its row
 * and column, with a cost, prerequisite and level requirement set by the row, and takes a fallback
 * from NIEUW when the tree lacks the node. zijdeRijen then fills empty cells in rows 6 to 9 with
 * generated stat nodes chained onto the node below them, and both steps write into the shared maps
 * Bomen.ICOON and Boom.MIN_LEVEL.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;

/**
 * Deelt de knopen van de klassenbomen opnieuw in rond de specs en vult de
 * lege plekken in de hoge rijen aan met statknopen.
 */
public final class SpecBoom {

    private SpecBoom() {
    }

    public static final String[] TAK = {"spec_a", "stam", "spec_b", "zij"};

    /**
     * Number of columns in the grid: zijdeRijen walks columns 0 to 3 and indexes its four-row
     * thema table by column, and right-hand spec nodes go to column KOLOMMEN - 2.
     */
    public static final int KOLOMMEN = 4;

    /**
     * One parsed layout entry: node id, target row and column, and the id it requires, where "-"
     * stands for no prerequisite.
     */
    private record Plek(String id, int rij, int kolom, String vereist) {}

    /**
     * Layout per class name, filled by the static block; the linked map keeps that class order for
     * herindeel.
     */
    private static final Map<String, List<Plek>> PLEKKEN = new LinkedHashMap<>();

    /**
     * Fallback nodes by id, used by herindeel only when a class tree lacks a listed id; their cost
     * of 1 and their row and column of 0 are placeholders that the layout overwrites.
     */
    private static final Map<String, BoomKnoop> NIEUW = new LinkedHashMap<>();

    /**
     * Registers a node that gives only a stat bonus, with a null variant, and records its icon.
     */
    private static void stat(String klasse, String id, Stats bonus, String icoon) {
        Bomen.ICOON.put(id, icoon);
        NIEUW.put(id, new BoomKnoop(id, klasse, 1, List.of(), 0, 0, bonus, null));
    }

    /**
     * Registers a node with no stat bonus whose variant is its own id, and records its icon.
     */
    private static void effect(String klasse, String id, String icoon) {
        Bomen.ICOON.put(id, icoon);
        NIEUW.put(id, new BoomKnoop(id, klasse, 1, List.of(), 0, 0, null, id));
    }

    /** Regels in de vorm "id rij kolom vereist", met "-" voor geen vereiste. */
    private static void plekken(String klasse, String... regels) {
        List<Plek> l = new ArrayList<>();
        for (String r : regels) {
            // Splits on single spaces, so each line needs four fields; a short line or a
            // non-numeric row or column throws during class initialisation.
            String[] d = r.split(" ");
            l.add(new Plek(d[0], Integer.parseInt(d[1]), Integer.parseInt(d[2]), d[3]));
        }
        // A second call for the same class replaces its earlier layout.
        PLEKKEN.put(klasse, l);
    }

    static {
        String r = "knuffelridder";
        String j = "pluisjager";
        String m = "vadsmagier";
        // ===== knuffelridder =====
        stat(r, "r_schildarm", Stats.van(Stat.VERDEDIGING, 6, Stat.KRACHT, 4), "minecraft:shield");
        stat(r, "r_vaste_hand", Stats.van(Stat.KRITIEK, 5, Stat.AANVALSSNELHEID, 8), "minecraft:iron_sword");
        stat(r, "r_schildmeester", Stats.van(Stat.VERDEDIGING, 10, Stat.KRACHT, 6, Stat.KRITIEK, 4), "minecraft:iron_block");
        stat(r, "r_schildmuur", Stats.van(Stat.VERDEDIGING, 14, Stat.KRITIEKSCHADE, 15), "minecraft:deepslate_bricks");
        effect(r, "r_onbreekbaar", "minecraft:obsidian");
        stat(r, "r_zware_zwaai", Stats.van(Stat.KRACHT, 8, Stat.KRITIEKSCHADE, 12), "minecraft:heavy_core");
        stat(r, "r_reuzenkracht", Stats.van(Stat.KRACHT, 10, Stat.VADS, 120), "minecraft:white_wool");
        effect(r, "r_reuzenplof", "minecraft:slime_block");
        effect(r, "r_paladijnsaura", "minecraft:golden_apple");
        // In each table, columns 0 and 2 start from a _spec_ id in row 0 and columns 1 and 3 from
        // no prerequisite; cells left out in rows 6 and 7 may be filled later by zijdeRijen.
        plekken(r,
                "r_schildarm 0 0 r_spec_schildridder", "r_knuffelspier 0 1 -",
                "r_aanloop 0 2 r_spec_reuzenkussen", "r_pluisvacht 0 3 -",
                "r_slijmkussen 1 0 r_schildarm", "r_taai 1 1 r_knuffelspier",
                "r_vuurkussen 1 2 r_aanloop", "r_doornknuffel 1 3 r_pluisvacht",
                "r_vaste_hand 2 0 r_slijmkussen", "r_schokgolf 2 1 r_taai",
                "r_zware_zwaai 2 2 r_vuurkussen", "r_beschermknuffel 2 3 r_doornknuffel",
                "r_schildmeester 3 0 r_vaste_hand", "r_kussenstorm 3 1 r_schokgolf",
                "r_reuzenkussen 3 2 r_zware_zwaai", "r_bolwerk 3 3 r_beschermknuffel",
                "r_ijsklap 4 0 r_schildmeester", "r_ijspantser 4 1 r_kussenstorm",
                "r_reuzenkracht 4 2 r_reuzenkussen", "r_onverzettelijk 4 3 r_bolwerk",
                "r_schildmuur 5 0 r_ijsklap", "r_kristalhart 5 1 r_ijspantser",
                "r_galmstoot 5 2 r_reuzenkracht", "r_ijzeren_knuffel 5 3 r_onverzettelijk",
                "r_lantaarnschild 6 0 r_schildmuur",
                "r_afstijgstorm 6 2 r_galmstoot", "r_schorshuid 6 3 r_ijzeren_knuffel",
                "r_onbreekbaar 7 0 r_lantaarnschild", "r_drakenkussen 7 1 r_kristalhart",
                "r_reuzenplof 7 2 r_afstijgstorm", "r_paladijnsaura 7 3 r_schorshuid");
        // ===== pluisjager =====
        stat(j, "j_spanpees", Stats.van(Stat.KRITIEKSCHADE, 15, Stat.BEHENDIGHEID, 3), "minecraft:bow");
        stat(j, "j_sluipschutter", Stats.van(Stat.KRITIEK, 6, Stat.KRITIEKSCHADE, 20), "minecraft:target");
        stat(j, "j_strikdraad", Stats.van(Stat.BEHENDIGHEID, 4, Stat.AANVALSSNELHEID, 8), "minecraft:tripwire_hook");
        stat(j, "j_valstrikken", Stats.van(Stat.BEHENDIGHEID, 6, Stat.KRITIEK, 5, Stat.AANVALSSNELHEID, 6), "minecraft:cobweb");
        effect(j, "j_strikkenweb", "minecraft:string");
        stat(j, "j_pijlenkoker", Stats.van(Stat.BEHENDIGHEID, 5, Stat.KRITIEK, 4), "minecraft:tipped_arrow");
        stat(j, "j_zorgzaam", Stats.van(Stat.HEALKRACHT, 20, Stat.VADS, 150), "minecraft:golden_apple");
        plekken(j,
                "j_scherpoog 0 0 j_spec_scherpschutter", "j_snelle_pees 0 1 -",
                "j_strikdraad 0 2 j_spec_strikkenzetter", "j_lichtvoetig 0 3 -",
                "j_spanpees 1 0 j_scherpoog", "j_doorboor 1 1 j_snelle_pees",
                "j_vuurregen 1 2 j_strikdraad", "j_kleefregen 1 3 j_lichtvoetig",
                "j_valkenoog 2 0 j_spanpees", "j_pijlenkoker 2 1 j_doorboor",
                "j_plakbom 2 2 j_vuurregen", "j_hartjespijl 2 3 j_kleefregen",
                "j_vallende_ster 3 0 j_valkenoog", "j_jachtroes 3 1 j_pijlenkoker",
                "j_valstrikken 3 2 j_plakbom", "j_pluizenmantel 3 3 j_hartjespijl",
                "j_sluipschutter 4 0 j_vallende_ster", "j_jachtinstinct 4 1 j_jachtroes",
                "j_ijspijl 4 2 j_valstrikken", "j_poolvacht 4 3 j_pluizenmantel",
                "j_sterrenoog 5 0 j_sluipschutter", "j_windloper 5 1 j_jachtinstinct",
                "j_splinterregen 5 2 j_ijspijl", "j_zorgzaam 5 3 j_poolvacht",
                "j_zweefschot 6 0 j_sterrenoog",
                "j_sporenzoeker 6 2 j_splinterregen", "j_lichtpijl 6 3 j_zorgzaam",
                "j_sterrenzwerm 7 0 j_zweefschot", "j_strikkenweb 7 2 j_sporenzoeker");
        // ===== vadsmagier =====
        stat(m, "m_sterrenvonk", Stats.van(Stat.ELEMENTSCHADE, 10, Stat.WIJSHEID, 3), "minecraft:blaze_rod");
        stat(m, "m_zangstem", Stats.van(Stat.WIJSHEID, 4, Stat.COOLDOWNREDUCTIE, 4), "minecraft:note_block");
        stat(m, "m_koorkracht", Stats.van(Stat.WIJSHEID, 8, Stat.VADS, 100), "minecraft:jukebox");
        effect(m, "m_slotlied", "minecraft:music_disc_otherside");
        stat(m, "m_warme_handen", Stats.van(Stat.HEALKRACHT, 10, Stat.VADS, 60), "minecraft:poppy");
        stat(m, "m_hartenbron", Stats.van(Stat.HEALKRACHT, 15, Stat.WIJSHEID, 4), "minecraft:heart_of_the_sea");
        plekken(m,
                "m_elementkenner 0 0 m_spec_sterrenwever", "m_wijs 0 1 -",
                "m_zangstem 0 2 m_spec_zegenzanger", "m_zachte_handjes 0 3 -",
                "m_reuzenbal 1 0 m_elementkenner", "m_glitterblink 1 1 m_wijs",
                "m_drievuur 1 2 m_zangstem", "m_warme_handen 1 3 m_zachte_handjes",
                "m_sterrenvonk 2 0 m_reuzenbal", "m_energievonk 2 1 m_glitterblink",
                "m_grote_bron 2 2 m_drievuur", "m_bronschild 2 3 m_warme_handen",
                "m_meteoorregen 3 0 m_sterrenvonk", "m_tijdsprong 3 1 m_energievonk",
                "m_kettingbolt 3 2 m_grote_bron", "m_hartenbron 3 3 m_bronschild",
                "m_ijsbollen 4 0 m_meteoorregen", "m_kristalgeest 4 1 m_tijdsprong",
                "m_koorkracht 4 2 m_kettingbolt", "m_heldere_bron 4 3 m_hartenbron",
                "m_ijsnova 5 0 m_ijsbollen", "m_manastroom 5 1 m_kristalgeest",
                "m_sterrenwijsheid 5 2 m_koorkracht", "m_lantaarnvlam 6 0 m_ijsnova",
                "m_wortelband 6 2 m_sterrenwijsheid", "m_blinkspoor 6 3 m_heldere_bron",
                "m_meteoorzwerm 7 0 m_lantaarnvlam", "m_slotlied 7 2 m_wortelband");
    }

    /** Punten die een knoop in deze rij kost. */
    public static int kosten(int rij) {
        // Example: row 5 costs 3; rows 1, 2 and 4 and any row outside 0 to 9, including -1, fall
        // to the default of 2.
        return switch (rij) {
            case 0 -> 1;
            case 3, 5 -> 3;
            case 6, 7, 8, 9 -> 4;
            default -> 2;
        };
    }

    /** Level-eis van een rij; 0 betekent geen eis. */
    static int minLevel(int rij, String id) {
        // Rows 0 to 3 and rows 8 and above return 0, which herindeel turns into removing the id's
        // requirement.
        return switch (rij) {
            case 4 -> 20;
            case 5 -> 26;
            // A stored requirement is kept but not below 40, and 42 applies when none is stored: a
            // stored 35 becomes 40, a stored 45 stays 45.
            case 6 -> Math.max(40, Boom.MIN_LEVEL.getOrDefault(id, 42));
            case 7 -> 48;
            default -> 0;
        };
    }

    /**
     * Set once herindeel has started; only read and written inside that synchronized method.
     */
    private static boolean klaar;

    /** Zet de specs in hun eigen tak in de knopenboom; eenmalig, veilig om te herhalen. */
    public static synchronized void herindeel() {
        if (klaar) {
            return;
        }
        // The flag is set before any work, so every later call returns at once, even if the first
        // one stopped partway.
        klaar = true;
        for (Map.Entry<String, List<Plek>> e : PLEKKEN.entrySet()) {
            // Classes that Klassen.van does not find are skipped along with their layout.
            Klasse k = Klassen.van(e.getKey());
            if (k == null) {
                continue;
            }
            List<BoomKnoop> boom = k.boom();
            for (Spec s : Spec.vanKlasse(k.id())) {
                Bomen.ICOON.put(s.knoop(), s.icoon);
                // Spec nodes are added only when absent, with cost 0 and row -1 so kolom reports
                // -1 and zijdeRijen ignores them; they go to column 0 or 2, the same columns whose
                // row-0 entries require a _spec_ id.
                if (Boom.knoop(k, s.knoop()) == null) {
                    boom.add(new BoomKnoop(s.knoop(), k.id(), 0, List.of(), -1,
                            s.links ? 0 : KOLOMMEN - 2, null, s.knoop()));
                }
            }
            for (Plek p : e.getValue()) {
                BoomKnoop oud = Boom.knoop(k, p.id());
                // A node missing from the tree is taken from NIEUW and appended so the indexOf
                // below finds it; an id found in neither place is logged and left out.
                if (oud == null) {
                    oud = NIEUW.get(p.id());
                    if (oud == null) {
                        LogUtils.getLogger().warn("U-SPECS: tree node {} is missing", p.id());
                        continue;
                    }
                    boom.add(oud);
                }
                // The replacement keeps the old bonus and variant but takes cost, prerequisite,
                // row and column from the layout; for example, r_schildmeester at row 3 costs 3
                // and requires r_vaste_hand.
                BoomKnoop nieuw = new BoomKnoop(oud.id(), k.id(), kosten(p.rij()),
                        p.vereist().equals("-") ? List.of() : List.of(p.vereist()),
                        p.rij(), p.kolom(), oud.bonus(), oud.variant());
                // minLevel runs before MIN_LEVEL is updated, so for row 6 it still sees the node's
                // previous requirement.
                int lv = minLevel(p.rij(), p.id());
                if (lv > 0) {
                    Boom.MIN_LEVEL.put(p.id(), lv);
                } else {
                    Boom.MIN_LEVEL.remove(p.id());
                }
                // Replacing at the old index keeps the node's position in the list instead of
                // moving it to the end.
                boom.set(boom.indexOf(oud), nieuw);
            }
        }
        // Gap filling runs after every layout is placed so it sees all occupied cells and the top
        // node of each column.
        zijdeRijen();
        Bomen.nietUitgesloten("j_vuurregen", "j_kleefregen");
    }

    /** Kolom van een knoop in de boom, of -1 als die ontbreekt of geen rij heeft. */
    public static int kolom(Klasse k, String id) {
        BoomKnoop b = Boom.knoop(k, id);
        // Spec nodes at row -1 report -1, the same as a missing id.
        return b == null || b.rij() < 0 ? -1 : b.kolom();
    }

    /**
     * Vult lege plekken in rij 6 t/m 9 met statknopen die vereisen dat de hoogste
     * lagere knoop in dezelfde kolom gekocht is.
     */
    private static void zijdeRijen() {
        // One stat pair per column, indexed by column number, so it needs KOLOMMEN rows.
        Stat[][] thema = {
                {Stat.KRITIEK, Stat.KRITIEKSCHADE}, {Stat.VADS, Stat.AANVALSSNELHEID},
                {Stat.KRITIEKSCHADE, Stat.AANVALSSNELHEID}, {Stat.VERDEDIGING, Stat.HEALKRACHT},
        };
        for (String klasse : List.of("knuffelridder", "pluisjager", "vadsmagier")) {
            Klasse k = Klassen.van(klasse);
            if (k == null) {
                continue;
            }
            String pre = Spec.prefix(klasse);
            // Main stat of the class; any name other than the two listed, here knuffelridder, gets
            // KRACHT.
            Stat hoofd = switch (klasse) {
                case "pluisjager" -> Stat.BEHENDIGHEID;
                case "vadsmagier" -> Stat.WIJSHEID;
                default -> Stat.KRACHT;
            };
            List<BoomKnoop> boom = k.boom();
            for (int kolom = 0; kolom < KOLOMMEN; kolom++) {
                // Rows go upward within each column, so a node made for row 6 is already in the
                // list when row 7 looks for the node beneath it, which chains the new nodes.
                for (int rij = 6; rij <= 9; rij++) {
                    final int r = rij;
                    final int kol = kolom;
                    // An occupied cell, whether filled by the layout or by this loop, is left
                    // alone.
                    if (boom.stream().anyMatch(b -> b.rij() == r && b.kolom() == kol)) {
                        continue;
                    }
                    // The prerequisite is the highest-row node below in the same column, and row
                    // >= 0 keeps spec nodes out. Example: with r_kristalhart at row 5 and
                    // r_drakenkussen at row 7 in column 1, row 6 requires r_kristalhart, row 8
                    // requires r_drakenkussen and row 9 requires the new row-8 node.
                    BoomKnoop onder = boom.stream()
                            .filter(b -> b.kolom() == kol && b.rij() >= 0 && b.rij() < r)
                            .max(Comparator.comparingInt(BoomKnoop::rij))
                            .orElse(null);
                    // A column with nothing below this row gets no node here.
                    if (onder == null) {
                        continue;
                    }
                    String id = pre + "_z6_" + kolom + "_" + rij;
                    // n runs from 1 at row 6 to 4 at row 9 and scales every value.
                    int n = rij - 5;
                    Stat[] t = thema[kolom];
                    // De VADS-kolom krijgt alleen de hoofdstat en VADS.
                    Object[] waarden = kolom == 1 && t[0] == Stat.VADS
                            ? new Object[]{hoofd, 4 + 2 * n, Stat.VADS, 60 + 30 * n}
                            : new Object[]{hoofd, 4 + 2 * n, t[0], t[0] == Stat.KRITIEK ? 2 + n : 8 + 4 * n, t[1], 4 + 2 * n};
                    // Rows 6 to 9 all cost 4.
                    int kosten = kosten(rij);
                    boom.add(new BoomKnoop(id, klasse, kosten, List.of(onder.id()),
                            rij, kolom, Stats.van(waarden), null));
                    // Rows 8 and 9 share one icon, and rows 6 and 7 share another.
                    Bomen.ICOON.put(id, rij >= 8 ? "minecraft:amethyst_cluster" : "minecraft:glow_berries");
                    // Set directly rather than through minLevel, so row 6 always gets 42 here; row
                    // 9 falls to the default of 66.
                    Boom.MIN_LEVEL.put(id, switch (rij) {
                        case 6 -> 42;
                        case 7 -> 48;
                        case 8 -> 62;
                        default -> 66;
                    });
                }
            }
        }
    }
}

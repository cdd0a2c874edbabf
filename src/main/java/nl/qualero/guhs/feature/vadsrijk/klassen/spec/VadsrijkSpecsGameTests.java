/*
 * Game tests for class specs, run together as one batch on an empty template. The first test walks
 * every class's node tree and checks grid placement, row-based costs, column-local requirements,
 * and that columns 0 and 2 lead back to the first and second spec's hidden node. The other tests
 * drive a mock player's SpelerData through advancement steps and the spec choice, spec switching
 * with its cooldown, migration of spec_v 1 saves, and gear comparison. The advancement test turns
 * the static Advancement.POORTEN off and sets it back to true in a finally block. Several tests
 * edit the sets returned by Boom.knopen directly and then read the effects back through Specs and
 * Advancement.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Specs: het boom-grid, de advancement-stappen met spec-keuze (17/35/58), het wisselen van spec,
 * de eenmalige migratie van oude saves en de gear-vergelijking.
 */
public class VadsrijkSpecsGameTests {

    /**
     * Shared batch name, so the framework runs these tests as one group.
     */
    private static final String BATCH = "vadsrijk_specs";

    /** Elke klasse: knopen binnen het grid, twee specs, niets vereist uit een andere kolom. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void specBoomIndeling(GameTestHelper helper) {
        for (Klasse k : Klassen.alle()) {
            // Order matters: the first spec must have links set and the second must not, because
            // column 0 is later matched to specs.get(0) and column 2 to specs.get(1).
            List<Spec> specs = Spec.vanKlasse(k.id());
            helper.assertTrue(specs.size() == 2 && specs.get(0).links && !specs.get(1).links,
                    k.id() + ": two specs");
            // Maps a "row,col" key to a node id. put returns the previous value, so a non-null
            // result means a second node in the same cell. For example, two nodes at row 3, column
            // 1 both produce "3,1".
            Map<String, String> cel = new java.util.HashMap<>();
            for (BoomKnoop b : k.boom()) {
                // Hidden nodes, with a negative row, skip all grid checks, but they still must
                // cost nothing.
                if (b.rij() < 0) { // verborgen knoop
                    helper.assertTrue(b.kosten() == 0, k.id() + ": hidden node with a cost " + b.id());
                    continue;
                }
                // Visible rows run 0 to 9 and columns 0 to 3, which gives a 10 by 4 grid.
                helper.assertTrue(b.rij() <= 9 && b.kolom() >= 0 && b.kolom() < 4,
                        k.id() + ": outside the grid " + b.id());
                String c = b.rij() + "," + b.kolom();
                helper.assertTrue(cel.put(c, b.id()) == null,
                        k.id() + ": two nodes in cell " + c + ": " + b.id() + " / " + cel.get(c));
                // Cost is a function of the row only, so moving a node to another row also changes
                // the cost it must have.
                helper.assertTrue(b.kosten() == SpecBoom.kosten(b.rij()), k.id() + ": cost of " + b.id());
                for (String v : b.vereist()) {
                    // One requirement can list alternatives separated by "|". split takes a regex,
                    // so the pipe is escaped. Every alternative must exist and sit in the same
                    // column, unless it is a hidden node.
                    for (String alt : v.split("\\|")) {
                        BoomKnoop o = Boom.knoop(k, alt);
                        helper.assertTrue(o != null, k.id() + ": " + b.id() + " needs an unknown node " + alt);
                        helper.assertTrue(o.rij() < 0 || o.kolom() == b.kolom(),
                                k.id() + ": " + b.id() + " needs a node of another column: " + alt);
                    }
                }
                // Kolom 0 en 2 hangen onder een spec; de andere kolommen hangen onder geen spec.
                String wortel = wortel(k, b.id(), new java.util.HashSet<>());
                // wortel returns null when the first-alternative chain never reaches a hidden
                // node.
                if (b.kolom() == 0 || b.kolom() == 2) {
                    helper.assertTrue(specs.get(b.kolom() == 0 ? 0 : 1).knoop().equals(wortel),
                            k.id() + ": " + b.id() + " roots in " + wortel);
                } else {
                    helper.assertTrue(wortel == null,
                            k.id() + ": trunk/side node " + b.id() + " needs a spec (" + wortel + ")");
                }
            }
            // Counts distinct cells. Duplicates have already failed above, so this is the number
            // of visible nodes.
            helper.assertTrue(cel.size() >= 28, k.id() + ": only " + cel.size() + " nodes");
            // Elke spec heeft een verborgen knoop in de boom.
            for (Spec s : specs) {
                // Each spec's node id must resolve inside this class's own tree.
                helper.assertTrue(Boom.knoop(k, s.knoop()) != null, k.id() + ": no hidden spec node " + s.knoop());
            }
        }
        // assertTrue throws on failure, so succeed is reached only when every check above has
        // passed.
        helper.succeed();
    }

    /** Volg de vereisten (telkens het eerste alternatief) omhoog tot de verborgen knoop (rij < 0). */
    private static String wortel(Klasse k, String id, Set<String> gezien) {
        BoomKnoop b = Boom.knoop(k, id);
        // The shared set stops cycles, but it also means a node reached again by a second path
        // returns null on that path. Unknown ids return null too.
        if (b == null || !gezien.add(id)) return null;
        if (b.rij() < 0) return id;
        for (String v : b.vereist()) {
            // Only the first alternative is followed, and the first requirement that yields a root
            // wins. For example, if A needs "B|C" and B needs hidden S, the root is S and C is
            // never looked at.
            String w = wortel(k, v.split("\\|")[0], gezien);
            if (w != null) return w;
        }
        return null;
    }

    /** Stap 1 opent de spec-keuze; daarna stappen, titels en de kaas-poort (POORTEN staat eerst uit). */
    @GuhTest(template = "empty", batch = BATCH)
    public static void advancementMetSpec(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        String k = "knuffelridder";
        d.klasse = k;
        // With the gate off, steps depend on level alone. The finally block turns it back on even
        // when an assertion throws.
        Advancement.POORTEN = false;
        try {

            // Total XP for level 16, one level below the first step threshold of 17.
            d.xp.put(k, Levels.totaalVoor(16));
            helper.assertTrue(!Advancement.kanDoen(p, k), "lv 16: no step 1");
            d.xp.put(k, Levels.totaalVoor(17));
            helper.assertTrue(Advancement.kanDoen(p, k), "lv 17: step 1 open");
            // De stap opent eerst de spec-keuze.
            helper.assertTrue(Advancement.doe(p, k) && Advancement.stap(p, k) == 0 && Specs.open(p, k),
                    "the quest opens the spec choice first");
            // Sterrenwever belongs to another class. The check passes if kies refuses with
            // "nog_niet", or if at least no vadsmagier spec got recorded.
            helper.assertTrue("nog_niet".equals(Specs.kies(p, Spec.STERRENWEVER)) || Specs.spec(p, "vadsmagier") == null,
                    "not another class's spec");
            // kies returns null on success and a short refusal code otherwise.
            helper.assertTrue(Specs.kies(p, Spec.REUZENKUSSEN) == null, "chose Reuzenkussen");
            helper.assertTrue(Advancement.stap(p, k) == 1 && Specs.spec(p, k) == Spec.REUZENKUSSEN && !Specs.open(p, k),
                    "step 1 + spec");
            // The title key is built from the spec name and the step number.
            helper.assertTrue(Advancement.titelKey(p).equals("vadsrijk.klassen.titel.reuzenkussen.1"),
                    "title " + Advancement.titelKey(p));
            helper.assertTrue(Specs.heeft(p, Spec.REUZENKUSSEN, 1) && !Specs.heeft(p, Spec.REUZENKUSSEN, 2)
                    && !Specs.heeft(p, Spec.SCHILDRIDDER, 1), "Specs.heeft per step");
            // After a spec is chosen, a second choice is refused with "al".
            helper.assertTrue("al".equals(Specs.kies(p, Spec.SCHILDRIDDER)), "the first choice only once");
            helper.assertTrue(!Advancement.kanDoen(p, k), "lv 17: no step 2");
            d.xp.put(k, Levels.totaalVoor(35));
            helper.assertTrue(Advancement.kanDoen(p, k) && Advancement.doe(p, k) && Advancement.stap(p, k) == 2,
                    "step 2 at 35");
            helper.assertTrue(Advancement.titelKey(p).equals("vadsrijk.klassen.titel.reuzenkussen.2"), "title 2");
            d.xp.put(k, Levels.totaalVoor(58));
            // Step 3 needs level 58. doe is called here without a kanDoen check first.
            helper.assertTrue(Advancement.doe(p, k) && Advancement.stap(p, k) == 3, "step 3 at 58");
            // Three steps is the maximum, even with enough XP.
            helper.assertTrue(!Advancement.kanDoen(p, k) && !Advancement.doe(p, k), "no step 4");
            // Met POORTEN aan wacht stap 2 op de kaas-poort.
            Advancement.POORTEN = true;
            // A fresh player gets the Schildridder spec node and r_adv1 directly, so step 1 is
            // done. At level 40, above 35, only the gate can block step 2.
            ServerPlayer q = GuhMockPlayer.of(helper);
            SpelerData e = Spelers.data(q);
            e.klasse = k;
            Boom.knopen(e, k).add(Spec.SCHILDRIDDER.knoop());
            Boom.knopen(e, k).add("r_adv1");
            e.xp.put(k, Levels.totaalVoor(40));
            helper.assertTrue(!Advancement.kanDoen(q, k), "step 2 waits for the Kaaszeppelinwerf (z3_hq08_werf)");
        } finally {
            Advancement.POORTEN = true;
        }
        helper.succeed();
    }

    /** Spec-wissel alleen bij de balie en buiten gevecht, 10-min-cooldown, oude spec-tak terugbetaald. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void specWisselRegels(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        String k = "pluisjager";
        d.klasse = k;
        d.xp.put(k, Levels.totaalVoor(30));
        // The timestamp is passed explicitly in milliseconds, so the cooldown is tested without
        // the real clock.
        long t = 10_000_000L;
        // The third argument is whether the player is at the desk. Without a spec node, the
        // refusal is "geen".
        helper.assertTrue("geen".equals(Specs.wissel(p, k, true, t)), "no spec: nothing to switch");
        Set<String> boom = Boom.knopen(d, k);
        // The spec node gives the Scherpschutter spec. j_scherpoog and j_spanpees form its branch,
        // and the other nodes are trunk, side and step nodes.
        boom.addAll(List.of(Spec.SCHERPSCHUTTER.knoop(), "j_adv1", "j_scherpoog", "j_spanpees",
                "j_snelle_pees", "j_lichtvoetig"));
        helper.assertTrue("balie".equals(Specs.wissel(p, k, false, t)), "only at a class NPC");
        // The fight flag is cleared again before the switch that should succeed.
        Specs.zetGevecht(p, true);
        helper.assertTrue("gevecht".equals(Specs.wissel(p, k, true, t)), "not in a fight");
        Specs.zetGevecht(p, false);
        // Crit is read before the switch so that losing Valkenblik's bonus can be measured.
        double kritVoor = Spelers.stats(p).get(Stat.KRITIEK);
        helper.assertTrue(Specs.wissel(p, k, true, t) == null, "switch at the desk");
        // With two specs per class, a switch goes to the other spec.
        helper.assertTrue(Specs.spec(p, k) == Spec.STRIKKENZETTER, "now Strikkenzetter");
        helper.assertTrue(!boom.contains("j_scherpoog") && !boom.contains("j_spanpees"),
                "the old spec branch is refunded: " + boom);
        helper.assertTrue(boom.contains("j_snelle_pees") && boom.contains("j_lichtvoetig") && boom.contains("j_adv1"),
                "trunk, side and steps stay");
        helper.assertTrue(Spelers.stats(p).get(Stat.KRITIEK) < kritVoor, "Valkenblik's crit is gone");
        // Cooldown: na 9 minuten nog niet, na 10 minuten weer.
        helper.assertTrue("wacht".equals(Specs.wissel(p, k, true, t + 9 * 60_000L)), "9 minutes later: not yet");
        // Remaining cooldown is in seconds: 10 minutes minus 9 elapsed gives 60.
        helper.assertTrue(Specs.wisselOver(p, t + 9 * 60_000L) == 60L, "one minute left");
        // At exactly 10 minutes the switch is allowed again, so the boundary counts as expired.
        helper.assertTrue(Specs.wissel(p, k, true, t + 10 * 60_000L) == null, "after 10 minutes: again");
        helper.assertTrue(Specs.spec(p, k) == Spec.SCHERPSCHUTTER, "back");
        // De respec haalt de spec-takknopen weg en laat de spec staan.
        boom.add("j_scherpoog");
        // respec returns null on success and only clears the spec branch nodes.
        helper.assertTrue(Boom.respec(d, k, t) == null && Specs.spec(p, k) == Spec.SCHERPSCHUTTER
                && !boom.contains("j_scherpoog"), "respec keeps the spec");
        helper.succeed();
    }

    /** Oude save (spec_v 1): oude stappen worden omgezet naar het nieuwe pad, spec-knopen terugbetaald,
     *  de spec-keuze staat open. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void migratieOudeSave(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        // The levels sit around the thresholds: 52 lies between 35 and 58, 12 is below 17, and 18
        // is just above 17.
        d.xp.put("knuffelridder", Levels.totaalVoor(52));
        d.xp.put("pluisjager", Levels.totaalVoor(12));
        d.xp.put("vadsmagier", Levels.totaalVoor(18));
        Set<String> kb = Boom.knopen(d, "knuffelridder");
        kb.addAll(List.of("r_adv1", "r_adv2", "r_adv3", "r_adv4",
                "r_pluisvacht", "r_knuffelspier", "r_vuurkussen"));
        Boom.knopen(d, "pluisjager").addAll(List.of("j_adv1", "j_scherpoog"));
        Boom.knopen(d, "vadsmagier").addAll(List.of("m_adv1", "m_wijs"));
        // spec_v 1 marks the old format, and that marker is what triggers migration.
        d.extra("klassen").putInt("spec_v", 1); // oude save
        helper.assertTrue(Specs.migreer(d), "something migrated");
        // Ridder: oude 4 stappen -> nieuwe 2, overige knopen weg.
        helper.assertTrue(Boom.knopen(d, "knuffelridder").equals(Set.of("r_adv1", "r_adv2")),
                "old 4 steps -> new 2, nodes refunded: " + Boom.knopen(d, "knuffelridder"));
        // Jager: oude stap 1 op lv 12 -> nog niets.
        helper.assertTrue(Boom.knopen(d, "pluisjager").isEmpty(),
                "old step 1 under lv 17 -> nothing yet: " + Boom.knopen(d, "pluisjager"));
        // Magier: oude stap 1 op lv 18 -> nieuwe stap 1.
        helper.assertTrue(Boom.knopen(d, "vadsmagier").equals(Set.of("m_adv1")),
                "old step 1 at lv 18 -> new step 1");
        // The spec choice opens only for classes that kept at least one step. Pluisjager kept
        // none.
        helper.assertTrue(Specs.open(p, "knuffelridder") && Specs.open(p, "vadsmagier")
                && !Specs.open(p, "pluisjager"), "the spec choice is open");
        // A second call reports that nothing was migrated.
        helper.assertTrue(!Specs.migreer(d), "only once");
        // Kies: stap 2 blijft staan.
        d.klasse = "knuffelridder";
        helper.assertTrue(!Advancement.kanDoen(p, "knuffelridder"), "no step 3 before the spec is picked");
        // Picking a spec keeps the migrated step 2. On a fresh path, picking moved step 0 to 1.
        helper.assertTrue(Specs.kies(p, Spec.SCHILDRIDDER) == null && Advancement.stap(p, "knuffelridder") == 2,
                "pick: keeps step 2");
        helper.assertTrue(Advancement.titelKey(p).equals("vadsrijk.klassen.titel.schildridder.2"),
                "title " + Advancement.titelKey(p));
        helper.succeed();
    }

    /** Gear-vergelijk: lv 25 episch wint van lv 5 gewoon. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void gearVergelijkPijl(GameTestHelper helper) {
        // Rolls use the level's random source, so stats vary between runs. The level and rarity
        // gap is wide enough to decide the result anyway.
        var rnd = helper.getLevel().getRandom();
        var bt = nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van("pluisboog");
        Uitrusting zwak = Rollen.rol(bt, 5, nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.GEWOON, rnd);
        Uitrusting sterk = Rollen.rol(bt, 25, nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.EPISCH, rnd);
        // The judgement is 1 when the first piece is better, -1 when it is worse and 0 when equal.
        // Swapping the arguments flips the sign.
        GearVergelijk.Uitslag op = GearVergelijk.vergelijk(sterk, zwak, "pluisjager");
        GearVergelijk.Uitslag neer = GearVergelijk.vergelijk(zwak, sterk, "pluisjager");
        helper.assertTrue(op.oordeel() == 1 && neer.oordeel() == -1, "lv 25 epic vs lv 5 common: "
                + op.score() + " / " + neer.score());
        // De schaderegel (zonder stat) gaat omhoog.
        helper.assertTrue(op.regels().stream().anyMatch(v -> v.stat() == null
                && v.verschil() > 0), "the damage line goes up");
        // Zelfde stuk tegen zichzelf: gelijk. Tegen een leeg slot: beter.
        helper.assertTrue(GearVergelijk.vergelijk(zwak, zwak, "pluisjager").oordeel() == 0, "the same piece: equal");
        // A null second argument stands for an empty slot, which any piece beats.
        helper.assertTrue(GearVergelijk.vergelijk(zwak, null, "pluisjager").oordeel() == 1, "an empty slot: better");
        helper.succeed();
    }
}

/*
 * Tests for the puzzle rooms. Each test stamps one puzzle definition into a freshly cleared box in
 * the test level and drives it through the same entry points that player input reaches (stap for
 * stepping, klik for clicking, zeg for chat, duw for pushing), or solves it with PuzzelDev.los. It
 * then asserts on the instance state, the player's stored progress, the coins and the block
 * states. The helpers zet, weg and schoon are used in order: clear the player, place the puzzle,
 * run the checks, remove it and clear the player again. Each test passes its own layer number so
 * its box sits at its own height.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De puzzelruimtes: zet er een, doe met het echte invoerpad wat een speler doet (klikken,
 * stappen, praten) en kijk of het slot recht gaat - fouten, tips, herstellen,
 * één-keer-beloning en gezamenlijk puzzelen.
 */
public class VadsrijkPuzzelsGameTests {

    /**
     * Shared by every test here, so they all belong to one batch.
     */
    private static final String BATCH = "vadsrijk_puzzels";

    /**
     * Drops the player's whole "puzzels" entry in the extra data, which holds solved flags, pages
     * and unlocks. Clearing it before and after a test keeps one test's progress from deciding
     * another test's coin or solved checks.
     */
    private static void schoon(ServerPlayer speler) {
        Spelers.data(speler).extra.remove("puzzels");
    }

    /**
     * Clears a box of air 16 by 16 wide and 10 high around the anchor. It then stamps the
     * definition, activates the instance and resets it, and puts the player above the box near its
     * far z edge.
     */
    private static Puzzels.Inst zet(GameTestHelper helper, PuzzelDef def, int laag,
                                    ServerPlayer speler) {
        ServerLevel wereld = helper.getLevel();
        // Layers are 12 blocks apart and the cleared box is 10 high (dy from -1 to 8), so boxes
        // never touch. For example, laag 3 gives an anchor 40 blocks up in test-relative
        // coordinates.
        BlockPos anker = helper.absolutePos(new BlockPos(1, 4 + laag * 12, 1));
        for (int dx = -1; dx < 15; dx++) {
            for (int dz = -1; dz < 15; dz++) {
                for (int dy = -1; dy < 9; dy++) {
                    // Flag 2 sends the change to clients without neighbour updates, so clearing
                    // does not set off redstone or block physics in the box.
                    wereld.setBlock(anker.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        PuzzelStempel.stempel(wereld, def, anker);
        Puzzels.Inst inst = Puzzels.activeer(def, wereld, anker, true);
        // Resets the instance right after activation, so each test starts from the reset state;
        // alleOplosbaar checks that the puzzle is not solved at that point.
        Puzzels.herstel(inst);
        if (speler != null) {
            // Centres the player on x, for example breed 8 gives anchor x + 4.0. It sets them one
            // block above the top and half a block past the far z edge, so nearby-player logic can
            // find them.
            speler.snapTo(anker.getX() + def.breed() / 2.0,
                    anker.getY() + def.hoogte() + 1, anker.getZ() + def.diep() + 0.5);
        }
        return inst;
    }

    private static void weg(Puzzels.Inst inst) {
        // Removes the instance once its checks are done, before the next puzzle is placed.
        Puzzels.verwijder(inst);
    }

    /**
     * Returns the first definition of the given kind, in the order Puzzels.defs() lists them, and
     * throws when no definition has that kind.
     */
    private static PuzzelDef eerste(String soort) {
        for (PuzzelDef def : Puzzels.defs()) {
            if (def.soort().equals(soort)) {
                return def;
            }
        }
        throw new IllegalStateException("no puzzle of kind " + soort);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void data(GameTestHelper helper) {
        // Loads the definitions from the server only when none are loaded yet, so an earlier load
        // is reused.
        if (Puzzels.defs().isEmpty()) {
            Puzzels.laad(helper.getLevel().getServer());
        }
        Map<Integer, Integer> per = new HashMap<>();
        Set<Integer> paginas = new HashSet<>();
        for (PuzzelDef def : Puzzels.defs()) {
            // Counts puzzles per zone; for example, three definitions in zone 2 leave per = {2=3}.
            per.merge(def.zone(), 1, Integer::sum);
            helper.assertTrue(def.anker().punt() != null,
                    def.id() + ": anchor POI " + def.anker().bron() + "/" + def.anker().plek()
                            + " exists");
            for (PuzzelDef.Element e : def.elementen()) {
                // Each element must name a registered puzzle block and lie inside the footprint: 0
                // <= x < breed and 0 <= z < diep.
                helper.assertTrue(PuzzelRegistry.blok(e.blok()) != null,
                        def.id() + ": block vr_pz_" + e.blok() + " exists");
                helper.assertTrue(e.x() >= 0 && e.z() >= 0
                                && e.x() < def.breed() && e.z() < def.diep(),
                        def.id() + ": element inside the box");
            }
            for (PuzzelDef.ItemBeloning ib : def.beloning().items()) {
                // An unknown item id resolves to AIR in the defaulted item registry, so comparing
                // with AIR catches typos.
                helper.assertTrue(BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(ib.item())) != Items.AIR,
                        def.id() + ": reward item " + ib.item());
            }
            for (PuzzelDef.Blok b : def.blokken()) {
                // Strips a block-state suffix before parsing, because Identifier.parse rejects the
                // brackets. For example "minecraft:lever[face=wall]" becomes "minecraft:lever".
                String naam = b.blok().contains("[")
                        ? b.blok().substring(0, b.blok().indexOf('[')) : b.blok();
                helper.assertTrue(BuiltInRegistries.BLOCK.getValue(
                        Identifier.parse(naam)) != Blocks.AIR,
                        def.id() + ": block " + naam);
            }
            // A page number of 0 or less means the puzzle gives no page. HashSet.add returns false
            // on a duplicate, so two puzzles giving the same page fail here.
            if (def.beloning().bladzijde() > 0) {
                helper.assertTrue(paginas.add(def.beloning().bladzijde()),
                        def.id() + ": page " + def.beloning().bladzijde() + " given only once");
            }
            helper.assertTrue(def.beloning().munten() > 0,
                    def.id() + ": every puzzle gives some coins");
        }
        helper.assertTrue(Puzzels.defs().size() >= 22,
                "22 puzzles, got " + Puzzels.defs().size());
        for (int zone = 1; zone <= 3; zone++) {
            helper.assertTrue(per.getOrDefault(zone, 0) >= 5,
                    "at least 5 in zone " + zone + ", got " + per.get(zone));
        }
        // Together with the uniqueness check, this requires exactly nine distinct page numbers
        // across all definitions, and an item must exist for each of pages 1 to 9.
        helper.assertTrue(paginas.size() == 9, "all 9 torn pages are somewhere");
        for (int n = 1; n <= 9; n++) {
            helper.assertTrue(PuzzelRegistry.bladzijde(n) != null, "page item " + n);
        }
        helper.succeed();
    }

    /* --- per soort: oplosbaar, met de echte goede invoer vanaf nul tot open --- */

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void alleOplosbaar(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        try {
            // Iterates over a copy, so changes to the shared definition list during the loop
            // cannot disturb it. Every puzzle uses layer 0 in turn, since each one is removed
            // before the next is placed.
            for (PuzzelDef def : List.copyOf(Puzzels.defs())) {
                Puzzels.Inst inst = zet(helper, def, 0, speler);
                helper.assertFalse(inst.opgelost(),
                        def.id() + ": not solved at the start");
                // For light puzzles the beam must miss at the start, so a puzzle that is already
                // solved when placed cannot pass.
                if (def.soort().equals("licht")) {
                    helper.assertFalse(Puzzels.straal(inst).raak(),
                            def.id() + ": the beam misses at the start");
                }
                boolean ok = PuzzelDev.los(inst, speler);
                helper.assertTrue(ok, def.id() + ": solved through the real input");
                helper.assertTrue(PuzzelSpeler.opgelost(speler, def.id()),
                        def.id() + ": the player got it");
                // Only the first door position is checked; after solving it must be air.
                if (!def.deur().isEmpty()) {
                    helper.assertTrue(helper.getLevel().getBlockState(
                                    inst.wereld(def.deur().get(0))).isAir(),
                            def.id() + ": the door opened");
                }
                weg(inst);
            }
            // All nine pages can only be found if every page-giving puzzle was solved by this one
            // player during the loop.
            int pages = 0;
            for (int n = 1; n <= 9; n++) {
                pages += PuzzelSpeler.bladzijde(speler, n) ? 1 : 0;
            }
            helper.assertTrue(pages == 9, "all pages found by solving everything, got " + pages);
            helper.assertTrue(PuzzelSpeler.ontgrendeld(speler, "pz_vleugels_sterrenstof"),
                    "a cosmetic unlock is remembered");
        } finally {
            schoon(speler);
        }
        helper.succeed();
    }

    /* --- drukplaat: foutenteller, herstel, en de tips erna --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void foutenEnTips(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        PuzzelDef def = Puzzels.def("z1_kleurplaten");
        helper.assertTrue(def != null, "z1_kleurplaten exists");
        Puzzels.Inst inst = zet(helper, def, 1, speler);
        // Needs at least three solution entries. Stepping entry 2 right after entry 0 counts as
        // wrong, and entry 1 is used as the wrong plate while progress is back at zero.
        int goed = def.oplossing().get(0);
        int fout = def.oplossing().get(1);

        Puzzels.stap(inst.level, inst.element(goed), speler);
        helper.assertTrue(inst.voortgang == 1 && Puzzels.aan(inst, goed),
                "the first plate lights up");

        // Een verkeerde plaat: alles uit + een fout.
        Puzzels.stap(inst.level, inst.element(def.oplossing().get(2)), speler);
        // A wrong plate resets progress to 0, turns the first plate off again and records exactly
        // one failed try for this player.
        helper.assertTrue(inst.voortgang == 0 && !Puzzels.aan(inst, goed)
                        && inst.fouten(speler) == 1,
                "a wrong plate: everything off, 1 failed try");
        helper.assertTrue(Puzzels.tipVoor(inst, speler) == null, "no tip after 1");

        // Na hintNa fouten werkt de eerste tip.
        for (int i = 1; i < def.hintNa(); i++) {
            Puzzels.stap(inst.level, inst.element(fout), speler);
        }
        helper.assertTrue(def.key("hint1").equals(Puzzels.tipVoor(inst, speler)),
                "tip 1 after " + def.hintNa() + " tries");
        // hintNa more failures bring the total to twice hintNa, for example 6, which must switch
        // the tip to hint2.
        for (int i = 0; i < def.hintNa(); i++) {
            Puzzels.stap(inst.level, inst.element(fout), speler);
        }
        helper.assertTrue(def.key("hint2").equals(Puzzels.tipVoor(inst, speler)),
                "tip 2 after " + (def.hintNa() * 2));
        // Tips and the failure count do not block a later correct solve.
        helper.assertTrue(PuzzelDev.los(inst, speler) && PuzzelSpeler.opgelost(speler, def.id()),
                "the right order still solves it");
        weg(inst);
        schoon(speler);
        helper.succeed();
    }

    /* --- deur: opent, herstelt zichzelf, en beloont maar één keer --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void herstelEnEenmaal(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        PuzzelDef def = Puzzels.def("z1_vuurtorenschuur");
        Puzzels.Inst inst = zet(helper, def, 2, speler);
        // Reads the coins before solving, so the difference counts the reward exactly once.
        long munten = Spelers.data(speler).munten;
        helper.assertTrue(PuzzelDev.los(inst, speler), "the hidden lever opens it");
        long na = Spelers.data(speler).munten;
        helper.assertTrue(na - munten == def.beloning().munten(),
                "the coins once: " + (na - munten));
        BlockPos deur = inst.wereld(def.deur().get(0));
        helper.assertTrue(helper.getLevel().getBlockState(deur).isAir(), "door open");

        // Opnieuw klikken terwijl hij open staat: geen tweede keer beloning.
        Puzzels.klik(inst.level, inst.element(def.van("hendel").get(0)), speler);
        helper.assertTrue(Spelers.data(speler).munten == na,
                "clicking again while solved gives nothing");

        // De tik na verloop van tijd: dicht, gereset, en nog één keer op te lossen.
        inst.opgelostTot = helper.getLevel().getGameTime();
        Puzzels.tick(inst);
        // After the reset the door position holds the secret-door block again and the lever is
        // off.
        helper.assertTrue(!inst.opgelost()
                        && helper.getLevel().getBlockState(deur).getBlock()
                        == PuzzelRegistry.blok("geheimdeur"),
                "closed again after the reset time");
        helper.assertTrue(!Puzzels.aan(inst, def.van("hendel").get(0)), "the lever back");
        // The player's solved flag survives the reset, so solving again still works but adds no
        // coins.
        helper.assertTrue(PuzzelDev.los(inst, speler)
                        && Spelers.data(speler).munten == na,
                "solving again: no second reward");
        weg(inst);
        schoon(speler);
        helper.succeed();
    }

    /* --- gezamenlijk puzzelen: twee spelers in de buurt krijgen het tegelijk --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void samenPuzzelen(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        schoon(a);
        schoon(b);
        PuzzelDef def = Puzzels.def("z1_symboolslot");
        Puzzels.Inst inst = zet(helper, def, 3, a);   // beiden naast hetzelfde paneel
        // Places the second player one block east of the first, so both are close to the panel
        // when it is solved.
        b.snapTo(a.getX() + 1.0, a.getY(), a.getZ());
        helper.assertTrue(PuzzelDev.los(inst, a), "solved");
        // Only player a solves it, yet both must be marked solved.
        helper.assertTrue(PuzzelSpeler.opgelost(a, def.id())
                        && PuzzelSpeler.opgelost(b, def.id()),
                "both players near got it");
        weg(inst);
        schoon(a);
        schoon(b);
        helper.succeed();
    }

    /* --- lichtstraal: de spiegels lezen, draaien, en de bestemming zien --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void lichtstraal(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        PuzzelDef def = Puzzels.def("z1_lichtstraal");
        Puzzels.Inst inst = zet(helper, def, 4, speler);
        int sp = def.van("spiegel").get(0);
        // The mirror position toggles between two values; 1 - voor turns 0 into 1 and 1 into 0.
        int voor = Puzzels.stand(inst, sp);
        Puzzels.klik(inst.level, inst.element(sp), speler);
        helper.assertTrue(Puzzels.stand(inst, sp) == 1 - voor, "a click turns the mirror");
        // Checks the mirror mapping as a pure function on three fixed input pairs, without any
        // instance.
        helper.assertTrue(Puzzels.spiegel(1, 0) == 0 && Puzzels.spiegel(1, 1) == 2
                        && Puzzels.spiegel(0, 1) == 3,
                "the reflection rules");
        // The return value of los is not used here; the check relies on the solved state and on
        // the lit target instead.
        PuzzelDev.los(inst, speler);
        helper.assertTrue(inst.opgelost()
                        && Puzzels.aan(inst, def.van("lichtdoel").get(0)),
                "the target lights up");
        weg(inst);
        schoon(speler);
        helper.succeed();
    }

    /* --- ijsschuif: botsen, herstellen (en tellen), de oplossing uit de BFS --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void schuiven(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        PuzzelDef def = Puzzels.def("z2_ijsschuif");
        Puzzels.Inst inst = zet(helper, def, 5, speler);
        int blok = def.van("schuifblok").get(0);
        // Keeps the start position so the reset can be compared with it.
        BlockPos start = inst.element(blok);

        // Direction 0 moves the block one free step; a second push the same way is blocked and
        // returns false without moving it.
        helper.assertTrue(Puzzels.duw(inst, blok, 0, speler), "one step north is free");
        helper.assertFalse(Puzzels.duw(inst, blok, 0, speler), "not into the wall");
        helper.assertTrue(helper.getLevel().getBlockState(inst.element(blok)).getBlock()
                        == PuzzelRegistry.blok("schuifblok"), "the block moved");

        // The reset button puts the block back at its start and counts as one failed try.
        Puzzels.klik(inst.level, inst.element(def.van("herstelknop").get(0)), speler);
        helper.assertTrue(inst.element(blok).equals(start)
                        && helper.getLevel().getBlockState(start).getBlock()
                        == PuzzelRegistry.blok("schuifblok"),
                "the reset button puts it back");
        helper.assertTrue(inst.fouten(speler) == 1, "and counts a try");

        // After the reset the stored solution must still solve the puzzle from the start position,
        // and every target tile must end lit.
        helper.assertTrue(PuzzelDev.los(inst, speler), "the BFS solution from the generator works");
        for (int k : def.van("doelvloer")) {
            helper.assertTrue(Puzzels.aan(inst, k), "every target tile lit");
        }
        weg(inst);
        schoon(speler);
        helper.succeed();
    }

    /* --- raadsel: praten tegen de steen, fout = opslikken --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void raadsel(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        PuzzelDef def = Puzzels.def("z1_fluistersteen");
        Puzzels.Inst inst = zet(helper, def, 6, speler);

        // Zonder de steen aan te klikken luistert hij niet.
        helper.assertFalse(Puzzels.zeg(speler, "vads"), "without clicking the stone, chat is just chat");
        Puzzels.klik(inst.level, inst.element(def.van("fluistersteen").get(0)), speler);
        // A wrong answer is still taken, so it is not shown as chat, and it is counted as a
        // failure.
        helper.assertTrue(Puzzels.zeg(speler, "kaas") && inst.fouten(speler) == 1,
                "a wrong answer: swallowed + counted");
        // After any answer the stone stops listening until it is clicked again.
        helper.assertFalse(Puzzels.zeg(speler, "vads"), "the stone stops listening after an answer");
        Puzzels.klik(inst.level, inst.element(def.van("fluistersteen").get(0)), speler);
        // The accepted answer may have surrounding spaces, mixed case and trailing punctuation.
        helper.assertTrue(Puzzels.zeg(speler, "  De VADS! ") && PuzzelSpeler.opgelost(speler, def.id()),
                "the answer, any case/punctuation");
        weg(inst);
        schoon(speler);
        helper.succeed();
    }

    /* --- sterrenveld: een steen die alleen in de nacht reageert --- */

    /* --- tijdrit: te laat = een mislukte poging --- */

    @GuhTest(template = "empty", batch = BATCH)
    public static void sterrenEnTijd(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        PuzzelDef def = Puzzels.def("z1_sterrenveld");
        Puzzels.Inst inst = zet(helper, def, 7, speler);
        int ster = def.van("sterrensteen").get(0);
        // Saves the static night override, because it is shared by the whole process. It is
        // restored after the night check.
        boolean was = Puzzels.nachtForceren;
        Puzzels.nachtForceren = false;
        // The daytime check only runs when the level is not dark; at night that assertion is
        // skipped.
        if (!helper.getLevel().isDarkOutside()) {   // overdag: de stenen slapen
            Puzzels.klik(inst.level, inst.element(ster), speler);
            helper.assertFalse(Puzzels.aan(inst, ster), "by day the star stones sleep");
        }
        Puzzels.nachtForceren = true;   // nu is het nacht
        Puzzels.klik(inst.level, inst.element(ster), speler);
        helper.assertTrue(Puzzels.aan(inst, ster), "at night a click lights it");
        Puzzels.nachtForceren = was;
        weg(inst);

        // De tijdrit: te laat telt als fout.
        PuzzelDef t = Puzzels.def("z2_lantaarnsprint");
        Puzzels.Inst rit = zet(helper, t, 8, speler);
        Puzzels.klik(rit.level, rit.element(t.van("startlantaarn").get(0)), speler);
        // Stores a race time one tick in the past for this player, so the next tick treats the run
        // as too late.
        rit.race.put(speler.getUUID(), helper.getLevel().getGameTime() - 1);
        Puzzels.tick(rit);
        helper.assertTrue(rit.fouten(speler) == 1 && !PuzzelSpeler.opgelost(speler, t.id()),
                "too late = a failed try, no reward");
        // The failed race is over, so stepping on the end plate alone must not solve the puzzle.
        Puzzels.stap(rit.level, rit.element(t.van("eindplaat").get(0)), speler);
        helper.assertFalse(PuzzelSpeler.opgelost(speler, t.id()),
                "the end plate without a running race does nothing");
        // A full start and finish through the solver still succeeds after the failed attempt.
        helper.assertTrue(PuzzelDev.los(rit, speler), "start + finish in time");
        weg(rit);
        schoon(speler);
        helper.succeed();
    }

    /* -------------------------------------------------------------------------------- */
    /*  Het bewijs voor het boek                                                        */
    /* -------------------------------------------------------------------------------- */

    /** Het puzzelboek telt precies het aantal puzzels van de zone - en gaat pas aan na opgelost. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void boek(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        schoon(speler);
        // Zones without a completion book are skipped. The book is rebuilt first, so its category
        // lists match the loaded puzzle definitions.
        for (int zone = 1; zone <= 3; zone++) {
            nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.ZoneBoek boek
                    = nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.zone("zone" + zone);
            if (boek == null) {
                continue;
            }
            nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.herbouw("zone" + zone);
            nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Categorie cat = null;
            for (nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Categorie c
                    : nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.categorieen(boek)) {
                // Keeps the last category with id "puzzel" if more than one matches.
                if (c.id().equals("puzzel")) {
                    cat = c;
                }
            }
            final int z = zone;
            // Puzzles whose id starts with "grot_" are left out of the count the book must match.
            long aantal = Puzzels.defs().stream()
                    .filter(d -> d.zone() == z && !d.id().startsWith("grot_")).count();
            // The category must exist, hold exactly as many entries as that count and not be
            // marked later.
            helper.assertTrue(cat != null && cat.dingen().size() == aantal && !cat.later(),
                    "zone " + zone + " counts its " + aantal + " puzzles");
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing
                    .tel(speler, cat).klaar() == 0, "nothing done yet");
            PuzzelDef eerste = Puzzels.defs().stream()
                    .filter(d -> d.zone() == z && !d.id().startsWith("grot_"))
                    .findFirst().orElseThrow();
            // Sets the solved flag directly in the player's map instead of solving. The book count
            // must follow the stored flag alone: one flag gives one ticked entry.
            PuzzelSpeler.map(speler, "opgelost").putBoolean(eerste.id(), true);
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing
                    .tel(speler, cat).klaar() == 1, "one solved = one ticked");
        }
        schoon(speler);
        helper.succeed();
    }
}

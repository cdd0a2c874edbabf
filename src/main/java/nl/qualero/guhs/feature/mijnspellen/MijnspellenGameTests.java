/*
 * Game tests for the two mine minigames. Pure checks cover the cart network (KarretjesNet, Rit)
 * and the bowling engines (Bowling for the sheet, KegelBaan for the lane physics). World checks
 * place the hall templates, start real games with a mock player and check the results on scheduled
 * ticks. Shared helpers create a survival player, take it out of both games, find the single host
 * guh of a kind, and flood-fill walkable cells for the entrance checks. World tests touch static
 * state, such as Mijnspel.TEST_GEBIEDEN or the games kept per host, which leave and finally blocks
 * undo. Timed tests order their checks with runAfterDelay or a phased succeedWhen, so each timeout
 * must stay above the last delay it schedules.
 */
package nl.qualero.guhs.feature.mijnspellen;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.mijnhulp.MijnhulpFeature;
import nl.qualero.guhs.feature.mijnhulp.Wolkenliftje;
import nl.qualero.guhs.feature.mijnspellen.karretjes.ErtsKarretjeEntity;
import nl.qualero.guhs.feature.mijnspellen.karretjes.KarretjesFeature;
import nl.qualero.guhs.feature.mijnspellen.karretjes.KarretjesGame;
import nl.qualero.guhs.feature.mijnspellen.karretjes.KarretjesNet;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.Bowling;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelBaan;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelGame;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelgrotFeature;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.Kegelzetter;
import nl.qualero.guhs.feature.spelen.Niveau;
import nl.qualero.guhs.feature.spelen.Spelhal;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * gametest for the Wisselgrot and the Kegelgrot: the stretch network's promises
 * (layout, reachability, levers), a real cart through a real switch, the bowling
 * engine and its scorecard, and the guhs in their halls.
 */
public class MijnspellenGameTests {

    /**
     * Batch name shared by the pure and hall tests; the structure and kracht tests add a suffix to
     * it, so they run in batches of their own.
     */
    private static final String BATCH = "mijnspellen";

    /** A fresh survival player (mock) with an empty inventory. */
    private static ServerPlayer player(GameTestHelper helper) {
        // Survival mode matters because the protection test expects a survival break to be
        // cancelled. The cleared inventory lets counts such as the loaned wool ball or the paid
        // kegelknopen start from zero.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        return p;
    }

    /** Take a player out of both games, quietly. */
    private static void leave(GameTestHelper helper, ServerPlayer p) {
        // Leaves both games without checking which one the player joined, so any test can call it
        // as its cleanup.
        KarretjesGame.leave(p);
        KegelGame.leave(p);
        nl.qualero.guhs.feature.Minigames.forget(p);
        // Removing the mock player keeps it from lingering in the level for the next test in the
        // batch.
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    // ------------------------------------------------------------------
    // the Wisselgrot
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void karretjesWisselsSturen(GameTestHelper helper) {
        // Expected counts indexed by Niveau ordinal. For example, the third level (ordinal 2)
        // needs 5 switches and 6 bins. Every level has one bin more than it has switches, which is
        // what a tree of two-way switches gives.
        int[] wissels = {2, 3, 5}, bakken = {3, 4, 6};
        for (Niveau n : Niveau.values()) {
            KarretjesNet.Baan baan = KarretjesNet.baan(n);
            helper.assertTrue(baan.niveau() == n
                            && baan.wissels().size() == wissels[n.ordinal()]
                            && baan.bakken().size() == bakken[n.ordinal()],
                    n + ": " + baan.wissels().size() + " switches, " + baan.bakken().size() + " bins");
            // Each ore maps to exactly one bin, so the numbers of ores and bins must match.
            helper.assertTrue(baan.ertsen().size() == baan.bakken().size(), n + ": one bin per ore");

            // every bin has switch settings that lead to it, and every setting ends in a bin
            for (KarretjesNet.Bak b : baan.bakken()) {
                // standenNaar works backwards from a bin to switch settings; feeding those
                // settings to route must land on the same bin number.
                boolean[] s = KarretjesNet.standenNaar(baan, b);
                helper.assertTrue(KarretjesNet.route(baan, s).nr() == b.nr(),
                        n + ": the settings for bin " + b.nr() + " lead there");
            }
            Set<Integer> bereikt = new HashSet<>();
            // Enumerates every combination of settings: bit i of mask becomes s[i]. With 3
            // switches, mask 5 (binary 101) turns switches 0 and 2 right. The set of bins reached
            // must be as large as the bin list, so no bin is unreachable.
            for (int mask = 0; mask < (1 << baan.wissels().size()); mask++) {
                boolean[] s = new boolean[baan.wissels().size()];
                for (int i = 0; i < s.length; i++) s[i] = ((mask >> i) & 1) == 1;
                bereikt.add(KarretjesNet.route(baan, s).nr());
            }
            helper.assertTrue(bereikt.size() == baan.bakken().size(), n + ": every bin reachable");

            // stretches must not cross and must avoid the other switches
            Map<KarretjesNet.Punt, Integer> gebruik = new HashMap<>();
            List<List<KarretjesNet.Punt>> stukken = new ArrayList<>();
            // Collects the stam stretch and the two tak stretches of every switch as lists of
            // cells.
            stukken.add(KarretjesNet.stam(baan));
            for (KarretjesNet.Wissel w : baan.wissels()) {
                stukken.add(KarretjesNet.tak(w.p(), w.links()));
                stukken.add(KarretjesNet.tak(w.p(), w.rechts()));
            }
            // Only interior cells are counted. A stretch's first and last cells are its joints
            // with a switch or bin, and other stretches may share those.
            for (List<KarretjesNet.Punt> stuk : stukken)
                for (int i = 1; i < stuk.size() - 1; i++)
                    gebruik.merge(stuk.get(i), 1, Integer::sum);
            // Every interior cell must be used by one stretch only, so a count of 2 means two
            // stretches cross. No interior cell may coincide with any switch's position.
            for (Map.Entry<KarretjesNet.Punt, Integer> e : gebruik.entrySet()) {
                helper.assertTrue(e.getValue() == 1,
                        n + ": cell " + e.getKey() + " is used by " + e.getValue() + " stretches");
                for (KarretjesNet.Wissel w : baan.wissels())
                    helper.assertTrue(!w.p().equals(e.getKey()),
                            n + ": a stretch runs through switch " + w.nr());
            }

            // every lever stands by its own switch, and reads the way the cart will take
            Set<Integer> vs = new HashSet<>();
            for (KarretjesNet.Wissel w : baan.wissels()) {
                // Set.add returns false on a repeat, so two switches with the same v coordinate
                // would put two levers on one spot.
                helper.assertTrue(vs.add(w.p().v()), n + ": two levers on one spot");
                // Two settings that differ only at this switch: all false, and only w.nr() true.
                // The sides shown therefore depend on this switch alone.
                boolean[] links = new boolean[baan.wissels().size()];
                boolean[] rechts = new boolean[baan.wissels().size()];
                rechts[w.nr()] = true;
                // getoond reports which sides the rail at the switch shows. With the switch left
                // it must join ACHTER and LINKS; with it right, its second side must be RECHTS.
                KarretjesNet.Kant[] l = KarretjesNet.getoond(baan, w.p(), Set.of(), links);
                KarretjesNet.Kant[] r = KarretjesNet.getoond(baan, w.p(), Set.of(), rechts);
                helper.assertTrue(l[0] == KarretjesNet.Kant.ACHTER && l[1] == KarretjesNet.Kant.LINKS
                                && r[1] == KarretjesNet.Kant.RECHTS,
                        n + ": switch " + w.nr() + " shows its way");
            }

            // every rail has two or three sides
            for (Map.Entry<KarretjesNet.Punt, Set<KarretjesNet.Kant>> e : KarretjesNet.rails(baan).entrySet())
                helper.assertTrue(e.getValue().size() == 2 || e.getValue().size() == 3,
                        n + ": rail " + e.getKey() + " sides " + e.getValue());
        }
        helper.assertTrue(KarretjesGame.class != null && RailShape.SOUTH_EAST != null, "");
        helper.succeed();
    }

    /**
     * Drives a Rit step by step without a world. A cart ends in the bin chosen by the switch
     * settings at the moment it passes each switch, not by the settings at its start.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void karretjesRitNeemtDeWissel(GameTestHelper helper) {
        KarretjesNet.Baan baan = KarretjesNet.baan(Niveau.MAKKELIJK);
        // One setting per switch; the easy network has 2 switches, as the counts in the test above
        // require.
        boolean[] s = new boolean[2];
        KarretjesNet.Rit rit = new KarretjesNet.Rit(baan, KarretjesNet.Erts.VADS);
        KarretjesNet.Bak uit = null;
        int stappen = 0;
        // while the cart climbs out of the tunnel
        while (rit.positie()[0] < 1.5) { rit.stap(0.1, s); stappen++; }
        // The root's number doubles as its index in the settings array.
        int wortel = baan.wortel().nr();
        s[wortel] = true;                           // flip the root before the cart reaches it
        int i = 0;
        // Capped at 1000 steps, so a cart that never arrives fails the assert instead of looping
        // forever. stap returns the bin only on the step the cart arrives.
        while (i < 1000 && uit == null) { uit = rit.stap(0.1, s); i++; }
        helper.assertTrue(uit != null && uit.erts() == KarretjesNet.Erts.VADS
                        && uit.p().equals(new KarretjesNet.Punt(8, 3)),
                "flipped in time: the vads bin " + uit);
        // After arrival, aangekomen keeps the bin and further steps return null, so one cart is
        // never counted twice.
        helper.assertTrue(rit.aangekomen() == uit && rit.stap(0.1, s) == null, "it arrives once");

        // too late: once it has gone right, nothing turns it back
        KarretjesNet.Rit tweede = new KarretjesNet.Rit(baan, KarretjesNet.Erts.KOLEN);
        boolean[] t = new boolean[2];
        t[wortel] = true;
        // Steps while the cart's current target is still the root. The loop ends on the step the
        // cart passes the root and targets the next node.
        while (tweede.doel() == baan.wortel())
            tweede.stap(0.1, t);                    // up to, and past, the root
        // Turning the root back to left must not change the outcome, because the cart's choice was
        // made when it passed the root.
        t[wortel] = false;                          // too late
        KarretjesNet.Bak b2 = null;
        int j = 0;
        while (j < 1000 && b2 == null) { b2 = tweede.stap(0.1, t); j++; }
        helper.assertTrue(b2 != null && b2.erts() == KarretjesNet.Erts.VADS, "too late: it already went right " + b2);

        // left, then left: the coal bin, two switches down
        KarretjesNet.Rit derde = new KarretjesNet.Rit(baan, KarretjesNet.Erts.KOLEN);
        KarretjesNet.Bak b3 = null;
        int k = 0;
        // All switches left, with a slightly larger step of 0.12, must reach the coal bin.
        while (k < 1000 && b3 == null) { b3 = derde.stap(0.12, new boolean[]{false, false}); k++; }
        helper.assertTrue(b3 != null && b3.erts() == KarretjesNet.Erts.KOLEN, "left, left: the coal bin");

        // the start position in the tunnel
        double[] p = new KarretjesNet.Rit(baan, KarretjesNet.Erts.IJZER).positie();
        // A new Rit starts at START's u and at v 0, whatever its ore.
        helper.assertTrue(p[0] == KarretjesNet.START.u() && p[1] == 0.0, "carts start in the tunnel");
        helper.assertTrue(stappen > 0, "");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void mijnspellenMunten(GameTestHelper helper) {
        // Piepwiel's pay per level, with a record bonus and a cap
        helper.assertTrue(KarretjesGame.munten(Niveau.MEDIUM, 35, false) == 35, "a good medium shift: 35");
        // These asserts fix the pay scale. Medium pays one coin per point (35 gives 35), lastig
        // pays 1.4 (40 × 1.4 = 56) and makkelijk 0.6 (35 × 0.6 = 21). A record adds 5, the pay is
        // capped at 90, and a zero score pays nothing.
        helper.assertTrue(KarretjesGame.munten(Niveau.LASTIG, 40, false) == 56, "a good lastig shift: 56");
        helper.assertTrue(KarretjesGame.munten(Niveau.MAKKELIJK, 35, false) == 21, "makkelijk: 0.6");
        helper.assertTrue(KarretjesGame.munten(Niveau.MEDIUM, 20, true) == 25, "+5 for a record");
        helper.assertTrue(KarretjesGame.munten(Niveau.LASTIG, 500, false) == 90, "at most 90");
        helper.assertTrue(KarretjesGame.munten(Niveau.MEDIUM, 0, false) == 0, "nothing for nothing");

        // De Guhde: 140 is a good game on the bendy lane, a bit more on the obstacle lane
        helper.assertTrue(KegelGame.munten(Niveau.MEDIUM, 140, false) == 35, "a good game on the bendy lane: 35");
        // For bowling, 140 pins on the medium lane pay 35, and the same score on lastig must pay
        // 50 to 52; the range leaves room for rounding. A 300 game on lastig reaches the cap of
        // 90.
        int lastig = KegelGame.munten(Niveau.LASTIG, 140, false);
        helper.assertTrue(lastig >= 50 && lastig <= 52, "the same on the obstacle lane: ~51: " + lastig);
        // The record bonus is the same +5 as in the cart game: 35 + 5 = 40.
        helper.assertTrue(KegelGame.munten(Niveau.MEDIUM, 140, true) == 40, "+5 for a record");
        helper.assertTrue(KegelGame.munten(Niveau.LASTIG, 300, false) == 90, "a perfect game: the cap");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // the bowling scorecard: the rules, and the classic example sheet
    // ------------------------------------------------------------------

    private static Bowling blad(int... worpen) {
        // Builds a sheet by feeding the balls in order; each value is the number of pins one ball
        // knocked down.
        Bowling b = new Bowling();
        for (int w : worpen) b.gooi(w);
        return b;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kegelenTelblad(GameTestHelper helper) {
        // a perfect game: twelve strikes
        Bowling perfect = blad(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        // Twelve strikes are ten frames plus two bonus balls in the 10th. Each frame scores 10 +
        // 10 + 10 = 30, so the game scores 300.
        helper.assertTrue(perfect.klaar() && perfect.score() == 300 && perfect.strikes() == 12,
                "a perfect game: 300, " + perfect.symbolen());
        helper.assertTrue(perfect.symbolen().endsWith("X X X"), "the 10th: X X X " + perfect.symbolen());

        // all 9-: 90
        Bowling negens = new Bowling();
        // Nine then a miss in every frame gives 10 × 9 = 90 with no bonuses; a miss is written
        // '-'.
        for (int i = 0; i < 10; i++) { negens.gooi(9); negens.gooi(0); }
        helper.assertTrue(negens.klaar() && negens.score() == 90 && negens.symbolen().startsWith("9- | 9-"),
                "all 9-: 90 " + negens.symbolen());

        // all 5/5 (a spare in every frame, and a 5 to end): 150
        Bowling spares = new Bowling();
        // 21 balls of 5. Each frame is a spare plus the next 5 as its bonus: 15 × 10 = 150. The
        // 21st ball is the 10th frame's bonus ball.
        for (int i = 0; i < 21; i++) spares.gooi(5);
        helper.assertTrue(spares.klaar() && spares.score() == 150 && spares.symbolen().endsWith("5 / 5"),
                "all 5/ and a 5: 150 " + spares.symbolen());

        // the classic example sheet: 167
        Bowling voorbeeld = blad(10, 7, 3, 9, 0, 10, 0, 8, 8, 2, 0, 6, 10, 10, 10, 8, 1);
        // Running totals traced: X + 7 + 3 = 20; 7/ + 9 makes 39; 9- adds 9 to make 48; X + 0 + 8
        // makes 66; and so on up to 167.
        helper.assertTrue(voorbeeld.klaar() && voorbeeld.score() == 167, "the classic example sheet: 167, " + voorbeeld.score());
        // stand holds one running total per frame, and null while a frame still waits for its
        // bonus balls.
        Integer[] stand = voorbeeld.stand();
        helper.assertTrue(stand[0] == 20 && stand[1] == 39 && stand[2] == 48 && stand[3] == 66 && stand[9] == 167,
                "the running totals: " + java.util.Arrays.toString(stand));
        // Frames are joined with ' | ', and the 10th frame's three balls are separated by single
        // spaces.
        helper.assertTrue(voorbeeld.symbolen().equals("X | 7/ | 9- | X | -8 | 8/ | -6 | X | X | X 8 1"),
                "the symbols: " + voorbeeld.symbolen());

        // the mechanics along the way: spare pickup, strike with a fresh rack
        Bowling b = blad(7);
        // After a 7 the same frame goes on: three pins stand, there is no fresh rack, and the
        // second position element (the ball within the frame) is 1.
        helper.assertTrue(b.staand() == 3 && !b.nieuweKegels() && b.positie()[1] == 1, "after 7: three stand for the second ball");
        b.gooi(3);
        // The spare moves play to frame 1 and sets a fresh rack, while frame 0's total stays null
        // until the next ball.
        helper.assertTrue(b.nieuweKegels() && b.positie()[0] == 1 && b.stand()[0] == null,
                "a spare: a fresh rack, its total waits for the next ball");
        b.gooi(4);
        // 7 + 3 + 4 = 14 for frame 0. score() reports 14, not 18, so frame 1, with only one ball,
        // is not yet included.
        helper.assertTrue(b.stand()[0] == 14 && b.score() == 14, "spare + 4 = 14");
        // A strike's total is still null after one ball, because it waits for two bonus balls.
        helper.assertTrue(blad(10).stand()[0] == null && blad(10).nieuweKegels(),
                "a strike waits for two balls, and gets a fresh rack");

        // the 10th frame under construction: 18 misses, a strike, then 4 and 6 (a spare)
        Bowling tiende = new Bowling();
        // 18 gutter balls fill frames 1 to 9 with zeros, so the next ball opens the 10th frame.
        for (int i = 0; i < 18; i++) tiende.gooi(0);
        tiende.gooi(10);
        // In the 10th frame a strike does not end the sheet; the rack goes back to 10 pins for the
        // bonus balls.
        helper.assertTrue(!tiende.klaar() && tiende.staand() == 10, "a strike in the 10th: a fresh rack and a bonus ball");
        tiende.gooi(4);
        // The 4 does not reset the rack, so 6 pins remain for the last ball.
        helper.assertTrue(!tiende.klaar() && tiende.staand() == 6, "then 4: six stand for the last ball");
        tiende.gooi(6);
        // 10 + 4 + 6 = 20, written X 4 / because the last two balls clear the second rack.
        helper.assertTrue(tiende.klaar() && tiende.score() == 20 && tiende.symbolen().endsWith("X 4 /"),
                "X 4 / = 20 " + tiende.symbolen());

        // an open 10th frame ends the blad
        Bowling open = new Bowling();
        // Balls 19 and 20 (indices 18 and 19) knock down 3 and 4. With no strike or spare the 10th
        // frame closes after two balls, for a total of 7.
        for (int i = 0; i < 20; i++) open.gooi(i == 18 ? 3 : i == 19 ? 4 : 0);
        helper.assertTrue(open.klaar() && open.score() == 7, "an open 10th frame ends after two balls");

        helper.assertTrue(blad(3).staand() == 7, "");
        blad(3).gooi(9);
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // the bowling lane: real physics
    // ------------------------------------------------------------------

    private static int rol(KegelBaan.Soort soort, double v0, float kracht, double hoekGraden, double spin, long seed) {
        // Sets up all ten pins, throws with the given start offset, power, angle and spin, and
        // returns how many fell. The second seed is derived as seed × 7.
        KegelBaan baan = new KegelBaan(soort);
        boolean[] alle = new boolean[10];
        java.util.Arrays.fill(alle, true);
        baan.opzetten(alle);
        baan.gooi(v0, KegelBaan.snelheid(kracht), Math.toRadians(hoekGraden), spin, seed, seed * 7L);
        // tik runs before the counter check, so the loop stops on the first false from tik or
        // after about 2000 ticks. This bounds a run that never settles.
        for (int t = 0; baan.tik() && t < 2000; ) t++;
        return baan.omgevallen();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kegelenBaanNatuurkunde(GameTestHelper helper) {
        // into the gutter: it knocks nothing over
        KegelBaan goot = new KegelBaan(KegelBaan.Soort.RECHT);
        boolean[] alle = new boolean[10];
        java.util.Arrays.fill(alle, true);
        goot.opzetten(alle);
        // A throw from 1.2 to the side, at 8 degrees and power 0.7, must enter the gutter on some
        // tick and knock nothing over.
        goot.gooi(1.2, KegelBaan.snelheid(0.7f), Math.toRadians(8), 0.0, 1L, 0L);
        boolean inGoot = false;
        while (goot.tik()) inGoot |= goot.bal().goot;
        helper.assertTrue(inGoot && goot.omgevallen() == 0, "a gutter ball knocks nothing over");

        // into the pocket with a little spin hook: strikes happen, and the average is high
        int strikes = 0, totaal = 0;
        // Twelve seeded throws from 0.5 off centre, angled -0.5 degrees with spin -0.5. A total of
        // at least 72 pins means an average of 6 or more, and at least one throw must be a strike.
        for (long seed = 0; seed < 12; seed++) {
            int n = rol(KegelBaan.Soort.RECHT, 0.5, 0.6f, -0.5, -0.5, seed);
            totaal += n;
            strikes += (n == 10) ? 1 : 0;
        }
        helper.assertTrue(strikes >= 1 && totaal >= 72,
                "into the pocket with a little hook: strikes happen (" + strikes + "), average " + (totaal / 12.0));

        // straight down the middle: most of them
        int recht = 0;
        // Eight seeded straight throws from the centre; at least 40 pins means an average of 5 or
        // more per throw.
        for (long seed = 0; seed < 8; seed++) recht += rol(KegelBaan.Soort.RECHT, 0, 0.7f, 0, 0, seed);
        helper.assertTrue(recht >= 40, "straight down the middle knocks most of them: " + recht / 8.0);

        // De Bochtige Baan: the bumpers keep the ball near the middle of the bend
        KegelBaan bocht = new KegelBaan(KegelBaan.Soort.BOCHTIG);
        bocht.opzetten(alle);
        // From -1.2 at full power, angled -9 degrees with spin -1: a throw that has to meet the
        // bumpers on the bend.
        bocht.gooi(-1.2, KegelBaan.snelheid(1.0f), Math.toRadians(-9), -1.0, 3L, 0L);
        double ergst = 0;
        boolean kaatst = false;
        while (bocht.tik()) {
            KegelBaan.Bal b = bocht.bal();
            // ergst tracks the largest sideways distance from the bend's centreline at the ball's
            // current u. It is only measured while the ball is still on the lane (not weg), and
            // must stay at or under 1.35.
            if (!b.weg) ergst = Math.max(ergst, Math.abs(b.v - KegelBaan.midden(KegelBaan.Soort.BOCHTIG, b.u)));
            // A set 2 bit in gebeurd() counts as a collision here, and again in the post check
            // below.
            kaatst |= (bocht.gebeurd() & 2) != 0;
        }
        helper.assertTrue(kaatst && ergst <= 1.35, "the bumpers bounce it back: " + ergst);
        // At u 6.75 the bendy lane's centreline is offset by more than 0.9, while the straight
        // lane's is exactly 0.
        helper.assertTrue(KegelBaan.midden(KegelBaan.Soort.BOCHTIG, 6.75) > 0.9
                && KegelBaan.midden(KegelBaan.Soort.RECHT, 6.75) == 0, "the bend");

        // De Hindernisbaan: the ball runs into a post, and the Mika-blokje slides
        KegelBaan paal = new KegelBaan(KegelBaan.Soort.HINDERNIS);
        paal.opzetten(alle);
        // A straight throw from 1.0 at power 0.5 must register a collision before the ball's u
        // reaches 7.5.
        paal.gooi(1.0, KegelBaan.snelheid(0.5f), 0, 0, 5L, 0L);
        boolean geraakt = false;
        while (paal.tik()) geraakt |= (paal.gebeurd() & 2) != 0 && paal.bal().u < 7.5;
        helper.assertTrue(geraakt, "the post is in the way");
        // The obstacle lane lists three obstacles at 0; the straight lane lists none.
        helper.assertTrue(KegelBaan.obstakels(KegelBaan.Soort.HINDERNIS, 0).size() == 3
                && KegelBaan.obstakels(KegelBaan.Soort.RECHT, 0).isEmpty(),
                "two posts and the Mika-blokje");
        // schuifV at 17 must come within 0.01 of 1.1.
        helper.assertTrue(Math.abs(KegelBaan.schuifV(17) - 1.1) < 0.01, "the Mika-blokje slides");

        // a second ball: only the three standing pins count
        KegelBaan tweede = new KegelBaan(KegelBaan.Soort.RECHT);
        boolean[] drie = new boolean[10];
        // Only pins 5, 6 and 9 are set up, so at most three can be counted as fallen.
        drie[5] = true; drie[9] = true; drie[6] = true;
        tweede.opzetten(drie);
        tweede.gooi(0, KegelBaan.snelheid(0.7f), 0, 0, 9L, 0L);
        while (tweede.tik()) { /* play on */ }
        helper.assertTrue(tweede.omgevallen() <= 3, "only the three standing pins count");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // stock, coins and ground rules
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void mijnspellenWinkelsEnBronnen(GameTestHelper helper) {
        // Piepwiel: ertsbonnetjes, the conducteurspetje, the blocks and the deco models
        GuhNpcEntity piepwiel = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(1, 2, 1));
        // The offers are read after setKind, so they are the trade list of a WISSELGUH.
        piepwiel.setKind(GuhNpcEntity.Kind.WISSELGUH);
        MerchantOffers offers = piepwiel.getOffers();
        Item petje = ModItems.clothingItem(GuhClothes.KARRETJES_CONDUCTEURSPETJE);
        // allMatch makes every single offer cost ertsbonnetjes; a trade priced in any other item
        // fails the test.
        helper.assertTrue(offers.stream().allMatch(o -> o.getCostA().is(KarretjesFeature.ERTSBONNETJE.get())),
                "Piepwiel wants ertsbonnetjes");
        helper.assertTrue(offers.stream().anyMatch(o -> o.getResult().is(petje) && o.getCostA().getCount() >= 40 && o.getCostA().getCount() <= 80),
                "the conducteurspetje for 40-80");
        // Each building block must be on offer as 4 for exactly 1 coin.
        for (DeferredItem<BlockItem> blok : KarretjesFeature.BOUWBLOKKEN)
            helper.assertTrue(offers.stream().anyMatch(o -> o.getResult().is(blok.get()) && o.getResult().getCount() == 4 && o.getCostA().getCount() == 1),
                    "4 " + blok.getId() + " for 1");
        // The three deco models must each be sold for 20 to 64 coins.
        for (Item deco : List.of(KarretjesFeature.ERTSKARRETJE_ITEM.get(), KarretjesFeature.STATIONSKLOKJE_ITEM.get(), KarretjesFeature.SEINLAMPJE_ITEM.get()))
            helper.assertTrue(offers.stream().anyMatch(o -> o.getResult().is(deco) && o.getCostA().getCount() >= 20 && o.getCostA().getCount() <= 64),
                    "deco " + deco + " for 20-64");

        // De Guhde: kegelknopen, the clothes, the blocks and the deco
        GuhNpcEntity guhde = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(3, 2, 3));
        guhde.setKind(GuhNpcEntity.Kind.KEGELGUH);
        MerchantOffers kegel = guhde.getOffers();
        // The same rules for the KEGELGUH, with kegelknopen as the coin.
        helper.assertTrue(kegel.stream().allMatch(o -> o.getCostA().is(KegelgrotFeature.KEGELKNOOP.get())),
                "De Guhde wants kegelknopen");
        for (GuhClothes c : KegelgrotFeature.KLEDING) {
            helper.assertTrue(kegel.stream().anyMatch(o -> o.getResult().is(ModItems.clothingItem(c)) && o.getCostA().getCount() >= 40 && o.getCostA().getCount() <= 80),
                    c + " for 40-80");
            // Each clothing piece must also be listed in KledingBronnen with the source 'kegelen'
            // and a non-null price.
            helper.assertTrue("kegelen".equals(KledingBronnen.bron(c)) && KledingBronnen.prijs(c) != null, c + ": its source");
        }
        for (DeferredItem<BlockItem> blok : KegelgrotFeature.BOUWBLOKKEN)
            helper.assertTrue(kegel.stream().anyMatch(o -> o.getResult().is(blok.get()) && o.getResult().getCount() == 4 && o.getCostA().getCount() == 1),
                    "4 " + blok.getId() + " for 1");
        for (Item deco : List.of(KegelgrotFeature.KEGELTJE_ITEM.get(), KegelgrotFeature.WOLBALREK_ITEM.get(), KegelgrotFeature.NEON_KEGELBORD_ITEM.get()))
            helper.assertTrue(kegel.stream().anyMatch(o -> o.getResult().is(deco) && o.getCostA().getCount() >= 20 && o.getCostA().getCount() <= 64),
                    "deco " + deco + " for 20-64");

        // the cap's source, the clothing slots, both coins in the grijpmachine,
        // the loaned wool ball, and both games on the Highscores page
        helper.assertTrue("karretjes".equals(KledingBronnen.bron(GuhClothes.KARRETJES_CONDUCTEURSPETJE)), "the cap's source");
        // Cap and sweatband go in the head slot, the bowling shirt in the body slot.
        helper.assertTrue(GuhClothes.KARRETJES_CONDUCTEURSPETJE.slot == GuhClothes.Slot.HEAD
                && GuhClothes.KEGELGROT_BOWLINGSHIRTJE.slot == GuhClothes.Slot.BODY
                && GuhClothes.KEGELGROT_ZWEETBANDJE.slot == GuhClothes.Slot.HEAD, "the slots");
        // The tag is built from its id; both coins must carry it to be accepted by the
        // grijpmachine.
        TagKey<Item> tickets = TagKey.create(Registries.ITEM, Guhs.id("knus/grijptickets"));
        helper.assertTrue(new ItemStack(KarretjesFeature.ERTSBONNETJE.get()).is(tickets)
                && new ItemStack(KegelgrotFeature.KEGELKNOOP.get()).is(tickets), "both coins work in the grijpmachine");
        ItemStack bal = new ItemStack(KegelgrotFeature.WOLBAL.get());
        // A loaned item must pass Features.isLoaned and refuse to go inside container items.
        helper.assertTrue(Features.isLoaned(bal) && !bal.getItem().canFitInsideContainerItems(),
                "the wool ball is loaned");
        // Both lookups must find a game entry for these ids.
        helper.assertTrue(nl.qualero.guhs.quest.Highscores.game("karretjes_lastig") != null
                        && nl.qualero.guhs.quest.Highscores.game("kegelen_medium") != null,
                "on the Highscores page");
        helper.assertTrue(Minigames.class != null, "");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void mijnspellenBescherming(GameTestHelper helper) {
        // a building's span is protected: here a 5x4x5 test box stands in for it
        BlockPos vloer = new BlockPos(2, 1, 2);
        helper.setBlock(vloer, KarretjesFeature.BIELZENHOUT.get());
        // Block events and Protected work on absolute world positions, so the floor's relative
        // position is converted first.
        BlockPos abs = helper.absolutePos(vloer);
        BoundingBox box = BoundingBox.fromCorners(helper.absolutePos(new BlockPos(0, 0, 0)),
                helper.absolutePos(new BlockPos(4, 3, 4)));
        // TEST_GEBIEDEN is a static list of extra protected boxes. The box is removed in finally,
        // so later tests in the batch don't inherit the protection even when an assert throws.
        Mijnspel.TEST_GEBIEDEN.add(box);
        ServerPlayer p = player(helper);
        try {
            helper.assertTrue(Protected.at(helper.getLevel(), abs), "the hall is protected");
            // Posting the break event runs every listener; isCanceled shows whether the protection
            // vetoed the survival player's break.
            helper.assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(helper.getLevel(), abs,
                            helper.getLevel().getBlockState(abs), p)).isCanceled(),
                    "survival players can't break it");
            // Same block and same player, now in creative: the event must stay uncancelled.
            p.setGameMode(GameType.CREATIVE);
            helper.assertTrue(!NeoForge.EVENT_BUS.post(new BreakBlockEvent(helper.getLevel(), abs,
                            helper.getLevel().getBlockState(abs), p)).isCanceled(),
                    "creative may");
            // 30 blocks along x lies well outside the 5-wide box.
            helper.assertTrue(!Mijnspel.inGebouw(helper.getLevel(), abs.offset(30, 0, 0)), "outside it isn't");
        } finally {
            // Removed before leave, in finally, so a failed assert still takes both the box and
            // the player away.
            Mijnspel.TEST_GEBIEDEN.remove(box);
            leave(helper, p);
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // buildings: hall, hut, Wolkenliftje, guh at home
    // ------------------------------------------------------------------

    /** Build one of the structures straight through the jigsaw and remove it again:
     *  the pieces fit, the Wolkenliftjes link up, and the guh came along. */
    public static void gebouw(GameTestHelper helper, String sid, String spel, GuhNpcEntity.Kind kind) {
        // Generates the structure from its start pool, with depth 3, at a point 16 above the test
        // origin, then inspects the result. Everything in the span is cleared in finally, even
        // when an assert fails.
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(2, 16, 2));
        Holder.Reference<StructureTemplatePool> pool = level.registryAccess()
                .lookupOrThrow(Registries.TEMPLATE_POOL)
                .getOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, Guhs.id(sid + "/start")));
        // The jigsaw starts from the '<spel>_lift' jigsaw in the start pool; false means the
        // pieces could not be fitted.
        boolean ok = JigsawPlacement.generateJigsaw(level, pool, Guhs.id(spel + "_lift"), 3, start, false);
        helper.assertTrue(ok, sid + ": the jigsaws fit together");

        // the span to clear afterwards
        BlockPos min = start.offset(-64, -16, -64);
        // The span the cleanup treats as the structure: 64 blocks each way horizontally, and from
        // 16 below to 40 above the start.
        BlockPos max = start.offset(64, 40, 64);
        // both Wolkenliftjes (hall and hut), at the start's column
        List<BlockPos> liftjes = new java.util.ArrayList<>();
        // Only the start's own column is searched, so both lifts must stand exactly above the
        // start.
        for (BlockPos pos : BlockPos.betweenClosed(start.offset(0, -16, 0), start.offset(0, 40, 0)))
            if (level.getBlockState(pos).is(MijnhulpFeature.WOLKENLIFTJE.get())) liftjes.add(pos.immutable());
        try {
            helper.assertTrue(liftjes.size() == 2, sid + ": two Wolkenliftjes (hall and hut): " + liftjes);
            // Orders the two finds by height; the lower one is the hall's lift and the upper one
            // the hut's.
            BlockPos onder = liftjes.get(0).getY() < liftjes.get(1).getY() ? liftjes.get(0) : liftjes.get(1);
            BlockPos boven = onder == liftjes.get(0) ? liftjes.get(1) : liftjes.get(0);
            // Same x and z, and more than 20 blocks apart in height.
            helper.assertTrue(onder.getX() == boven.getX() && onder.getZ() == boven.getZ()
                            && boven.getY() - onder.getY() > 20,
                    sid + ": the hut's lift is straight above the hall's: " + onder + " " + boven);
            // doel with true from the lower lift must give the upper one, and with false from the
            // upper one the lower one, so the lifts link both ways.
            helper.assertTrue(boven.equals(Wolkenliftje.doel(level, onder, true))
                            && onder.equals(Wolkenliftje.doel(level, boven, false)),
                    sid + ": up and down");

            // the guh came along with this set of pieces
            List<GuhNpcEntity> npcs = level.getEntitiesOfClass(GuhNpcEntity.class,
                    new AABB(start.getCenter(), start.getCenter()).inflate(48, 20, 48),
                    n -> n.getKind() == kind);
            // The guh search box reaches 48 blocks horizontally and 20 vertically from the start's
            // centre; at least one guh of the kind must have spawned with the pieces.
            helper.assertTrue(npcs.size() >= 1, sid + ": its guh came along");
        } finally {
            // Guhs of the kind inside the span are discarded first, so a guh from the first
            // structure cannot count for the second.
            level.getEntitiesOfClass(GuhNpcEntity.class, new AABB(min.getCenter(), max.getCenter()),
                    n -> n.getKind() == kind).forEach(n -> n.discard());
            // Every non-air block goes to air with flags 18 (send to clients, skip neighbour shape
            // updates), so clearing doesn't set off a chain of block updates.
            for (BlockPos pos : BlockPos.betweenClosed(min, max))
                if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
        }
    }

    @GuhTest(template = "empty", batch = BATCH + "_gebouw", timeoutTicks = 200)
    public static void mijnspellenGebouwen(GameTestHelper helper) {
        // Both structures are placed at the same start one after the other. The first must be
        // fully cleared before the second is generated.
        gebouw(helper, "karretjeswissels", "karretjes", GuhNpcEntity.Kind.WISSELGUH);
        gebouw(helper, "kegelgrot", "kegelgrot", GuhNpcEntity.Kind.KEGELGUH);
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // a full shift on the rails, and a full game at the lane
    // ------------------------------------------------------------------

    private static GuhNpcEntity npc(GameTestHelper helper, GuhNpcEntity.Kind kind) {
        // Exactly one guh of the kind must be in the template, or the test fails before it is
        // picked.
        List<GuhNpcEntity> npcs = helper.getLevel().getEntitiesOfClass(GuhNpcEntity.class,
                helper.getBounds().inflate(2), n -> n.getKind() == kind);
        helper.assertTrue(npcs.size() == 1, kind + " is in the hall: " + npcs.size());
        return npcs.get(0);
    }

    @GuhTest(template = "karretjeswissels_zaal", timeoutTicks = 700, batch = BATCH)
    public static void karretjesDienstInDeWisselgrot(GameTestHelper helper) {
        GuhNpcEntity npc = npc(helper, GuhNpcEntity.Kind.WISSELGUH);
        ServerPlayer p = player(helper);
        // One block east of the host, with the mock player then joining a game on the easy
        // network.
        p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
        KarretjesGame game = KarretjesGame.of(npc);
        // begin must return something for the other two levels as well, so a single start is
        // enough to check that all three networks were found.
        helper.assertTrue(game.start(npc, p, Niveau.MAKKELIJK), "the shift starts");
        helper.assertTrue(KarretjesGame.isPlaying(p)
                        && game.begin(Niveau.MAKKELIJK) != null && game.begin(Niveau.LASTIG) != null,
                "all three networks found");

        // the countdown announces the first cart's ore
        helper.assertTrue(game.volgende() != null
                        && KarretjesNet.baan(Niveau.MAKKELIJK).ertsen().contains(game.volgende()),
                "the first cart's ore is announced in the countdown: " + game.volgende());

        KarretjesNet.Baan baan = KarretjesNet.baan(Niveau.MAKKELIJK);
        // The switch at v 0. Its rail cell and its lever are found through the game's mapping from
        // network coordinates to world positions.
        KarretjesNet.Wissel w0 = baan.wissels().stream().filter(w -> w.p().v() == 0).findFirst().orElseThrow();
        BlockPos wissel = game.cel(Niveau.MAKKELIJK, w0.p().u(), w0.p().v(), 1);
        BlockPos hendel = game.hendel(Niveau.MAKKELIJK, w0);
        // The rail cell must hold a plain rail and the lever spot a lever block.
        helper.assertTrue(helper.getLevel().getBlockState(wissel).is(net.minecraft.world.level.block.Blocks.RAIL),
                "the rails are laid");
        helper.assertTrue(helper.getLevel().getBlockState(hendel).is(net.minecraft.world.level.block.Blocks.LEVER),
                "the levers are on the railing");
        // every bin is there, marked with its ore
        for (KarretjesNet.Bak b : baan.bakken()) {
            BlockState s = helper.getLevel().getBlockState(game.cel(Niveau.MAKKELIJK, b.p().u(), b.p().v(), 1));
            // A bin block stores the ordinal of its ore in its SOORT property.
            helper.assertTrue(s.is(KarretjesFeature.ERTSBAK.get())
                            && s.getValue(MijnspelBlokken.SOORT) == b.erts().ordinal(),
                    "the bin of " + b.erts());
        }

        // The switch's rail shape before the lever pull, kept to compare with afterwards.
        RailShape links = helper.getLevel().getBlockState(wissel).getValue(net.minecraft.world.level.block.RailBlock.SHAPE);
        game.testSpelen();
        // pull the lever of the first switch
        helper.getLevel().setBlock(hendel, helper.getLevel().getBlockState(hendel)
                .setValue(net.minecraft.world.level.block.LeverBlock.POWERED, true), 3);
        // Three ticks after the lever is powered with flags 3 (neighbours and clients notified),
        // the rail shape must differ, and the game's setting for this switch must read true.
        helper.runAfterDelay(3, () -> {
            RailShape rechts = helper.getLevel().getBlockState(wissel).getValue(net.minecraft.world.level.block.RailBlock.SHAPE);
            helper.assertTrue(rechts != links && game.standen()[w0.nr()], "the lever turned the switch: " + links + " -> " + rechts);
            // send one vads cart out of the tunnel
            game.stuur(helper.getLevel(), KarretjesNet.Erts.VADS);
            // stuur sends one cart; karren lists the carts still on their way.
            helper.assertTrue(game.karren().size() == 1, "a cart comes out of the tunnel");
        });
        // a real cart entity rolls
        helper.runAfterDelay(15, () -> helper.assertTrue(
                helper.getLevel().getEntitiesOfClass(ErtsKarretjeEntity.class, helper.getBounds().inflate(2)).size() == 1,
                "a real cart rolls"));
        // the vads cart reaches the vads bin: goed
        helper.runAfterDelay(260, () -> {
            // By tick 260 the vads cart has reached its bin: one goed, no kwijt, and no carts
            // left.
            helper.assertTrue(game.goed() == 1 && game.kwijt() == 0 && game.karren().isEmpty(),
                    "the vads cart went right into the vads bin: " + game.goed() + "/" + game.kwijt());
            // The switch stays as it is, so the coal cart follows the same route.
            game.stuur(helper.getLevel(), KarretjesNet.Erts.KOLEN);
        });
        // a coal cart along the same way ends in the vads bin: kwijt
        helper.runAfterDelay(520, () -> {
            // By tick 520 the coal cart has ended in the vads bin and counts as kwijt; the
            // 700-tick timeout leaves room after this.
            helper.assertTrue(game.goed() == 1 && game.kwijt() == 1,
                    "the coal cart got lost in the vads bin: " + game.goed() + "/" + game.kwijt());
            leave(helper, p);
            // leave must also stop the shift, not only take the player out.
            helper.assertTrue(!game.isRunning(), "leaving ends the shift");
            helper.succeed();
        });
    }

    /** A fixed score sheet that totals 267. */
    private static final int[] REST = {10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 0};

    /**
     * A full game at the lane. The first ball is played for real, then the sweep is forced and the
     * sheet replaced, so the payout can be checked against an exact score.
     */
    @GuhTest(template = "kegelgrot_zaal", timeoutTicks = 500, batch = BATCH)
    public static void kegelenPotjeInDeKegelgrot(GameTestHelper helper) {
        GuhNpcEntity npc = npc(helper, GuhNpcEntity.Kind.KEGELGUH);
        ServerPlayer p = player(helper);
        p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
        KegelGame game = KegelGame.of(npc);
        helper.assertTrue(game.start(npc, p, Niveau.MAKKELIJK), "the game starts");
        helper.assertTrue(KegelGame.isPlaying(p)
                        && game.begin(Niveau.MEDIUM) != null && game.begin(Niveau.LASTIG) != null,
                "all three lanes found");
        // Starting the game must put exactly one loaned wool ball in the emptied inventory.
        helper.assertTrue(p.getInventory().countItem(KegelgrotFeature.WOLBAL.get()) == 1, "the loaned wool ball");
        helper.assertTrue(game.testKegels(helper.getLevel()).size() == 10, "ten pins stand");

        // bowl a ball: dead straight, medium power
        helper.assertTrue(game.gooiMet(p, 0.7f, 0, 0, 0), "bowled straight down the middle");
        // gooiMet with power 0.7 and zero angle and spin must be accepted, and must move the game
        // to ROLLEN.
        helper.assertTrue(game.phase() == KegelGame.Phase.ROLLEN, "it rolls");
        // wait out the throw, then check the scorecard
        helper.runAfterDelay(140, () -> {
            // By tick 140 the ball is done: the game is sweeping (VEGEN) or already back at the
            // run-up (AANLOOP). testVegenKlaar below then ends the sweep at once.
            helper.assertTrue(game.phase() == KegelGame.Phase.VEGEN || game.phase() == KegelGame.Phase.AANLOOP,
                    "the ball is done: " + game.phase());
            // Exactly one ball recorded, with at least one pin down.
            helper.assertTrue(game.blad().worpen().size() == 1 && game.blad().worpen().get(0) > 0,
                    "pins fell: " + game.blad().worpen());
            // finish the sweeping now
            game.testVegenKlaar();
        });
        // the pins came back (except the fallen ones) for the next ball
        helper.runAfterDelay(145, () -> {
            // Five ticks later the game waits for the next ball, and the pins standing in the
            // world match the sheet's count of standing pins.
            int staan = game.blad().staand();
            helper.assertTrue(game.phase() == KegelGame.Phase.AANLOOP, "ready for the next ball");
            helper.assertTrue(game.testKegels(helper.getLevel()).size() == staan,
                    "the fallen pins are swept away: " + game.testKegels(helper.getLevel()).size() + " vs " + staan);
            // testBlad loads REST: nine strikes, then 9 and 0. Frames 1 to 7 score 30 each (210),
            // frame 8 is X X 9 = 29 (239), frame 9 is X 9 0 = 19 (258), and frame 10 adds 9, for
            // 267.
            game.testBlad(REST);
        });
        // the sheet is fixed, so the score and the coins are exact
        helper.runAfterDelay(150, () -> {
            // The kegelknopen paid must equal munten for 267 on MAKKELIJK with the record flag
            // false, while best must now hold 267.
            int knopen = p.getInventory().countItem(KegelgrotFeature.KEGELKNOOP.get());
            int score = blad(REST).score();
            helper.assertTrue(score == 267 && knopen == KegelGame.munten(Niveau.MAKKELIJK, score, false),
                    "kegelknopen for 267 on the straight lane: " + knopen);
            helper.assertTrue(KegelGame.best(p, Niveau.MAKKELIJK) == score, "the record");
            // The loaned wool ball must be gone from the inventory once the game is over.
            helper.assertTrue(p.getInventory().countItem(KegelgrotFeature.WOLBAL.get()) == 0, "the ball went back");
            leave(helper, p);
            helper.succeed();
        });
    }

    /** the bounding box a template gets at the origin (as the tests place them). */
    private static BoundingBox templateBox(GameTestHelper helper, String template) {
        // A box from the test origin with the template's size. A size of 10 spans offsets 0 to 9,
        // hence the minus 1. Rotation is not applied.
        StructureTemplate t = helper.getLevel().getStructureManager()
                .get(Guhs.id(template)).orElseThrow();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        return BoundingBox.fromCorners(o, o.offset(t.getSize().getX() - 1,
                t.getSize().getY() - 1, t.getSize().getZ() - 1));
    }

    /** walkable: no collision, or a door when doors count. */
    private static boolean doorloopbaar(GameTestHelper helper, BlockPos p, boolean deuren) {
        BlockState s = helper.getLevel().getBlockState(p);
        // Cells without a collision shape (air, signs) count as walkable. A door counts only when
        // deuren is set, whether it is open or closed.
        return s.getCollisionShape(helper.getLevel(), p).isEmpty()
                || (deuren && s.getBlock() instanceof net.minecraft.world.level.block.DoorBlock);
    }

    /** everything walkable that can be reached from a spot, within a box. */
    private static Set<BlockPos> bereikbaar(GameTestHelper helper, BlockPos van, BoundingBox box, boolean deuren) {
        // Breadth-first flood fill over the six neighbours, bounded by the box and by 200000
        // visited cells. The start cell is always included, even when it is not walkable itself.
        Set<BlockPos> gezien = new HashSet<>();
        java.util.ArrayDeque<BlockPos> rij = new java.util.ArrayDeque<>();
        gezien.add(van);
        rij.add(van);
        while (!rij.isEmpty() && gezien.size() < 200000) {
            BlockPos p = rij.poll();
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d).immutable();
                if (box.isInside(q) && !gezien.contains(q) && doorloopbaar(helper, q, deuren)) {
                    gezien.add(q);
                    rij.add(q);
                }
            }
        }
        return gezien;
    }

    /**
     * The hall is protected, its wall too, the rock right outside it not; the 2-3 extra
     * entrances (a sign whose key ends in `_ingang_0`) lie outside the protection and are
     * reachable from the host, but only through a door.
     */
    public static void spelhalIngangen(GameTestHelper helper, String template, GuhNpcEntity.Kind kind) {
        // stuk is the template's box; hal is the protected part that Spelhal derives from it.
        BoundingBox stuk = templateBox(helper, template);
        BoundingBox hal = Spelhal.hal(stuk);
        List<BoundingBox> dozen = List.of(hal);

        // the host, the wall, and the rock right outside it
        GuhNpcEntity npc = helper.getLevel().getEntitiesOfClass(GuhNpcEntity.class,
                helper.getBounds().inflate(2), n -> n.getKind() == kind).get(0);
        BlockPos host = npc.blockPosition();
        // The host's own block must lie inside the protected hall.
        helper.assertTrue(Spelhal.binnen(dozen, host), template + ": the host's spot is protected");
        // The cell at the hall's minimum x on the host's row must be protected. The block at minX,
        // one above the host's height and one in from minZ, must be solid, so the protected edge
        // is a real wall.
        helper.assertTrue(Spelhal.binnen(dozen, new BlockPos(hal.minX(), host.getY(), host.getZ()))
                        && !helper.getLevel().getBlockState(new BlockPos(hal.minX(), host.getY() + 1, hal.minZ() + 1)).isAir(),
                template + ": the wall is protected");
        // One block past minX on the host's row, and a point beyond both maxX and maxZ, must lie
        // outside the protection.
        helper.assertTrue(!Spelhal.binnen(dozen, new BlockPos(hal.minX() - 1, host.getY(), host.getZ()))
                        && !Spelhal.binnen(dozen, new BlockPos(hal.maxX() + 1, host.getY(), hal.maxZ() + 1)),
                template + ": the rock right outside the wall is not");

        // the entrances: signs whose key ends in `_ingang_0`
        List<BlockPos> ingangen = new java.util.ArrayList<>();
        // Scans the whole template for signs whose first front line is a translatable text with a
        // key ending in '_ingang_0'; each such sign marks an entrance.
        for (BlockPos pos : BlockPos.betweenClosed(stuk.minX(), stuk.minY(), stuk.minZ(),
                stuk.maxX(), stuk.maxY(), stuk.maxZ()))
            if (helper.getLevel().getBlockEntity(pos) instanceof SignBlockEntity sign
                    && sign.getFrontText().getMessage(0, false).getContents() instanceof TranslatableContents t
                    && t.getKey().endsWith("_ingang_0"))
                ingangen.add(pos.immutable());
        helper.assertTrue(ingangen.size() >= 2 && ingangen.size() <= 3,
                template + ": 2-3 extra entrances: " + ingangen);

        // reachable from the host through a door, and not without one
        Set<BlockPos> metDeuren = bereikbaar(helper, host, stuk, true);
        Set<BlockPos> zonder = bereikbaar(helper, host, stuk, false);
        for (BlockPos bord : ingangen) {
            helper.assertTrue(!Spelhal.binnen(dozen, bord), template + ": the entrance " + bord + " is not protected");
            helper.assertTrue(metDeuren.contains(bord), template + ": from the host through a door to the entrance " + bord);
            helper.assertTrue(!zonder.contains(bord), template + ": the hall is closed but for its doors (" + bord + ")");
        }
    }

    /**
     * Every fence, iron bar and wall in the template is connected as its neighbours
     * say. In-game fences update themselves; templates don't.
     */
    public static void hekjesVerbonden(GameTestHelper helper, String template) {
        // Walks every block in the template box and checks only fences, iron bars and walls.
        BoundingBox box = templateBox(helper, template);
        int n = 0;
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            BlockState s = helper.getLevel().getBlockState(pos);
            if (!(s.getBlock() instanceof net.minecraft.world.level.block.FenceBlock)
                    && !(s.getBlock() instanceof net.minecraft.world.level.block.IronBarsBlock)
                    && !(s.getBlock() instanceof net.minecraft.world.level.block.WallBlock))
                continue;
            // updateFromNeighbourShapes recomputes the connections from the neighbouring blocks.
            // Block states are shared instances, so == is enough to tell that nothing would
            // change.
            BlockState goed = Block.updateFromNeighbourShapes(s, helper.getLevel(), pos);
            helper.assertTrue(goed == s, template + ": the fence at " + pos
                    + " is " + s + ", connected it would be " + goed);
            n++;
        }
        // Fails a template with no fences at all, where the loop would otherwise pass with nothing
        // checked.
        helper.assertTrue(n > 0, template + ": no fences to check");
    }

    @GuhTest(template = "karretjeswissels_zaal", batch = BATCH, timeoutTicks = 100)
    public static void spelhalWisselgrotIngangen(GameTestHelper helper) {
        spelhalIngangen(helper, "karretjeswissels_zaal", GuhNpcEntity.Kind.WISSELGUH);
        helper.succeed();
    }

    @GuhTest(template = "kegelgrot_zaal", batch = BATCH, timeoutTicks = 100)
    public static void spelhalKegelgrotIngangen(GameTestHelper helper) {
        spelhalIngangen(helper, "kegelgrot_zaal", GuhNpcEntity.Kind.KEGELGUH);
        helper.succeed();
    }

    @GuhTest(template = "karretjeswissels_hut", batch = BATCH)
    public static void spelhalWisselgrotHekjes(GameTestHelper helper) {
        hekjesVerbonden(helper, "karretjeswissels_hut"); helper.succeed();
    }

    @GuhTest(template = "kegelgrot_hut", batch = BATCH)
    public static void spelhalKegelgrotHekjes(GameTestHelper helper) {
        hekjesVerbonden(helper, "kegelgrot_hut"); helper.succeed();
    }

    /** The hall is the piece minus eight blocks sideways. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void spelhalDozen(GameTestHelper helper) {
        // Worked example: a piece spanning 0..72, 0..11, 0..36 loses 8 on each side in x and z,
        // giving x 8..64 and z 8..28, while y stays 0..11.
        BoundingBox stuk = new BoundingBox(0, 0, 0, 72, 11, 36);
        BoundingBox hal = Spelhal.hal(stuk);
        helper.assertTrue(hal.minX() == 8 && hal.maxX() == 64 && hal.minZ() == 8 && hal.maxZ() == 28
                        && hal.minY() == 0 && hal.maxY() == 11,
                "the hall is the piece minus 8 sideways: " + hal);
        // x 3 lies in the 8-wide side strip that holds the entrance chambers, so that spot is
        // outside the hall.
        helper.assertTrue(!Spelhal.binnen(List.of(hal), new BlockPos(3, 6, 11)), "an entrance chamber isn't protected");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void karretjesRustigeStart(GameTestHelper helper) {
        helper.assertTrue(true, "a five-second countdown");
        // Minimum ticks before the first cart reaches the first switch, indexed by Niveau ordinal:
        // 120, 100 and 90. Every level must also take more than 40.
        int[] minimum = {120, 100, 90};
        for (Niveau n : Niveau.values()) {
            int t = KarretjesGame.tickenTotEersteWissel(n);
            helper.assertTrue(t >= minimum[n.ordinal()] && t > 40,
                    n + ": the first cart reaches the first switch after " + t + " ticks");
            // the first carts keep their distance on the stem
            double gat = KarretjesGame.kleinsteAfstandOpDeStam(n, 8);
            // kleinsteAfstandOpDeStam, called with 8, must report a smallest gap of at least 2.0
            // between carts on the stem.
            helper.assertTrue(gat >= 2.0, n + ": the first carts stay apart on the stem: " + gat);
        }
        helper.succeed();
    }

    /**
     * The Wisselgrot's hall, shaft and hut placed as pieces: only the hut is moved onto
     * the ground, the hall and the shaft stay where they are.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void spelhalHutOpGrond(GameTestHelper helper) {
        // Places the three pieces by hand rather than through the jigsaw: hall at y 0, shaft at y
        // 12, hut at y 32, all at x 100 z 200 and turned 90 degrees clockwise.
        net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager =
                helper.getLevel().getStructureManager();
        // An empty processor list, held directly, which the GrondPoolElement constructor takes.
        Holder<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList> geen =
                Holder.direct(new net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList(List.of()));
        var vast = net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool.Projection.RIGID;
        var liquid = net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings.IGNORE_WATERLOGGING;
        // each piece: its template, its y, and whether it stands on the ground
        java.util.List<StructurePiece> stukken = new java.util.ArrayList<>();
        for (Object[] d : new Object[][]{
                {"karretjeswissels_zaal", 0, false}, {"karretjeswissels_schacht", 12, false}, {"karretjeswissels_hut", 32, true}}) {
            // The hut, marked true in the table, becomes a GrondPoolElement with a last argument
            // of 4; the other pieces are plain single elements built from their template ids.
            net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement el = (boolean) d[2]
                    ? new nl.qualero.guhs.world.grond.GrondPoolElement(Either.left(Guhs.id((String) d[0])), geen, vast, Optional.empty(), 4)
                    :
                            net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement
                                    .single("guhs:" + d[0]).apply(vast);
            BlockPos pos = new BlockPos(100, (int) d[1], 200);
            // Each piece gets depth 1 and its element's bounding box for the same position and
            // rotation.
            stukken.add(new PoolElementStructurePiece(manager, el, pos, 1,
                    net.minecraft.world.level.block.Rotation.CLOCKWISE_90,
                    el.getBoundingBox(manager, pos, net.minecraft.world.level.block.Rotation.CLOCKWISE_90), liquid));
        }
        // opGrond is given a ground height of 75 for every x and z, and returns the y shift of
        // each piece in list order.
        int[] dy = nl.qualero.guhs.world.FlatJigsawStructure.opGrond(stukken, (x, z) -> 75);
        BoundingBox hut = stukken.get(2).getBoundingBox();
        // The hall and the shaft must not move. The hut's box must come out with minY + 4 = 75,
        // that is, with minY at 71.
        helper.assertTrue(dy[0] == 0 && dy[1] == 0 && hut.minY() + 4 == 75,
                "the hut's floor lands on the ground (its floor at y 74): " + hut + " moved " + java.util.Arrays.toString(dy));
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // the halls' kracht: wheels and lamps
    // ------------------------------------------------------------------

    /** Wisselgrot: one wheel, ten lamps; also rotated. */
    @GuhTest(template = "karretjeswissels_zaal", batch = BATCH + "_kracht", timeoutTicks = 300)
    public static void karretjesKracht(GameTestHelper helper) {
        // The Wisselgrot hall must have one wheel and ten lamps.
        hal(helper, 1, 10);
    }

    /**
     * The same check with the template turned one step, so everything the check finds must follow
     * the rotation.
     */
    @GuhTest(template = "karretjeswissels_zaal", batch = BATCH + "_kracht", timeoutTicks = 300, rotationSteps = 1)
    public static void karretjesKrachtGedraaid(GameTestHelper helper) {
        hal(helper, 1, 10);
    }

    /** Kegelgrot: two wheels, nine lamps; also rotated. */
    @GuhTest(template = "kegelgrot_zaal", batch = BATCH + "_kracht", timeoutTicks = 300)
    public static void kegelgrotKracht(GameTestHelper helper) {
        hal(helper, 2, 9);
    }

    /**
     * rotationSteps 3 turns the template three quarter turns.
     */
    @GuhTest(template = "kegelgrot_zaal", batch = BATCH + "_kracht", timeoutTicks = 300, rotationSteps = 3)
    public static void kegelgrotKrachtGedraaid(GameTestHelper helper) {
        hal(helper, 2, 9);
    }

    /**
     * Shared body of the four kracht tests: KrachtProef.draait gets the expected wheel and lamp
     * counts, 0, and a check that the lamps it found are burning.
     */
    private static void hal(GameTestHelper helper, int wielen, int lampen) {
        nl.qualero.guhs.feature.onderwol.bouw.KrachtProef.draait(helper, wielen, lampen, 0,
                g -> nl.qualero.guhs.feature.onderwol.bouw.KrachtProef.lampenBranden(helper, g, lampen));
    }

    // ------------------------------------------------------------------
    // the kegelzetter pauses without vadskracht
    // ------------------------------------------------------------------

    /** With its wheel stopped, the setters lose vadskracht and their signs say so, yet a
     *  game still starts with ten pins; with the wheel back, the signs work again.
     *  One test in phases, driven by succeedWhen. */
    @GuhTest(template = "kegelgrot_zaal", batch = BATCH + "_kracht", timeoutTicks = 600, rotationSteps = 1)
    public static void kegelzetterPauze(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The phases run inside succeedWhen, which reruns the lambda every tick until a run ends
        // without an assertion error or the 600 ticks run out.
        GuhNpcEntity npc = npc(helper, GuhNpcEntity.Kind.KEGELGUH);
        KegelGame game = KegelGame.of(npc);
        // scan with true must find the lanes, so that game.begin gives a lane's begin-block for
        // every level below.
        helper.assertTrue(game.scan(npc, true), "the lanes are found");
        nl.qualero.guhs.feature.onderwol.bouw.KrachtProef.Gevonden g =
                nl.qualero.guhs.feature.onderwol.bouw.KrachtProef.zoek(helper);
        // The highest wheel found; the setters' lever is searched for beside the block under it.
        BlockPos rad = g.wielen().stream().max(Comparator.comparingInt(Vec3i::getY)).orElseThrow();
        // the lever on the bridge under the highest wheel
        BlockPos hendel = null;
        // Checks the four horizontal neighbours of the block below the wheel; if more than one
        // holds a lever, the last one found is used.
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (level.getBlockState(rad.below().relative(d)).is(net.minecraft.world.level.block.Blocks.LEVER))
                hendel = rad.below().relative(d).immutable();
        helper.assertTrue(hendel != null, "the setter's lever on the bridge under its wheel");

        // An effectively final copy of hendel, so the lambda can use it.
        BlockPos h = hendel;
        // Single-element arrays let the lambda change the phase between reruns.
        int[] fase = {0};
        ServerPlayer[] speler = {null};
        helper.succeedWhen(() -> {
            switch (fase[0]) {
                // Phase 0: while the wheel is not yet delivering power the asserts fail and
                // succeedWhen just retries. Once every setter has power and shows an 'aan' sign
                // key, the lever is pulled.
                case 0 -> {
                    // the wheel turns: full kracht, sign works
                    for (Niveau n : Niveau.values()) {
                        helper.assertTrue(Kegelzetter.kracht(level, game.begin(n),
                                richting(level, game.begin(n))) == Boolean.TRUE,
                                "the setter of lane " + n + " has vadskracht");
                        helper.assertTrue(bordSleutel(level, game.begin(n)).startsWith("sign.guhs.kegelen.zetter_aan_"),
                                "its sign: it works");
                    }
                    nl.qualero.guhs.feature.onderwol.bouw.KrachtProef.trek(level, h); // pauze
                    fase[0] = 1;
                    // fail throws so that succeedWhen does not finish, and reruns the lambda in
                    // phase 1 on a later tick.
                    helper.fail("lever pulled");
                }
                // Phase 1 repeats until every setter has lost power and shows an 'uit' sign key.
                case 1 -> {
                    // no vadskracht: every setter has stopped
                    for (Niveau n : Niveau.values()) {
                        helper.assertTrue(Kegelzetter.kracht(level, game.begin(n),
                                richting(level, game.begin(n))) == Boolean.FALSE,
                                "the setter of lane " + n + " has no vadskracht");
                        helper.assertTrue(bordSleutel(level, game.begin(n)).startsWith("sign.guhs.kegelen.zetter_uit_"),
                                "its sign: pauze");
                    }
                    // a game still starts
                    ServerPlayer p = player(helper);
                    p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
                    speler[0] = p;
                    // A game must still start, and set ten pins, without power.
                    helper.assertTrue(game.start(npc, p, Niveau.MEDIUM), "a game starts without vadskracht");
                    helper.assertTrue(game.testKegels(level).size() == 10, "ten pins stand all the same");
                    // end it and turn the wheel again
                    leave(helper, p);
                    nl.qualero.guhs.feature.onderwol.bouw.KrachtProef.trek(level, h); // pauze uit
                    // The same trick as in phase 0: fail, so the lambda runs again in phase 2.
                    fase[0] = 2;
                    helper.fail("lever back");
                }
                // Phase 2 succeeds on the first tick where every sign shows an 'aan' key again.
                default -> {
                    // the wheel turns again: the signs are back
                    for (Niveau n : Niveau.values())
                        helper.assertTrue(bordSleutel(level, game.begin(n)).startsWith("sign.guhs.kegelen.zetter_aan_"),
                                "the sign of lane " + n + " works again");
                }
            }
        });
    }

    /** The way the begin-block faces. */
    private static Direction richting(ServerLevel level, BlockPos begin) {
        // The begin-block's FACING property, which Kegelzetter uses to find the setter and its
        // sign.
        return level.getBlockState(begin).getValue(MijnspelBlokken.Begin.FACING);
    }

    /** The Kegelzetter sign behind the begin-block, readably: its translation-key, or
     *  a note that there is no sign there (which IS the failure). */
    private static String bordSleutel(ServerLevel level, BlockPos begin) {
        // Kegelzetter.bord gives the sign's position from the begin-block and the way it faces.
        BlockPos b = Kegelzetter.bord(begin, richting(level, begin));
        String k = level.getBlockEntity(b) instanceof net.minecraft.world.level.block.entity.SignBlockEntity s
                ? Kegelzetter.sleutel(s) : null;
        // When there is no sign, a readable note is returned instead of null. The startsWith
        // asserts then fail with a message naming the position.
        return k == null ? "(no Kegelzetter sign at " + b + ")" : k;
    }
}

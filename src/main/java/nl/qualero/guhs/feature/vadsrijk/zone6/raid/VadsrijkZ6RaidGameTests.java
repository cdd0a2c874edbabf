/*
 * Game tests for the zone-6 raid check HP and mechanic scaling, floor order and wipes, clear and
 * boss loot, titles, three boss mechanics, the door of the arch, the start circle and the walkable
 * hall. Each test builds its ground with vloer, spawns bosses through zet and players through
 * speler, then drives the raid by direct calls or by runAfterDelay callbacks, finishing with
 * helper.succeed. Z6Raid and Z6RaidPlekken keep static state (testAnker, testPoort, groep, RIJ),
 * so tests that change it save the old values and put them back in finally, and call
 * Z6Raid.wisAlles to clear raid state. The tests that build the hall shift their anchor thousands
 * of blocks along Z so their structures stay apart.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Balans;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.MobBalans;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Zone 6-raid.
 */
public class VadsrijkZ6RaidGameTests {

    /**
     * Prefix of every batch name; each test appends its own suffix, so each test sits in a batch
     * of its own.
     */
    private static final String BATCH = "vadsrijk_z6raid";

    /**
     * Makes a player with GuhMockPlayer.of, puts it in creative mode at the given spot and fills
     * its vads to Spelers.maxVads, so a check starts from a full bar.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.CREATIVE);
        p.snapTo(waar.x, waar.y, waar.z);
        // Writes straight into the player's data object; nothing else here resets vads between
        // tests.
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /**
     * Prepares a square arena of radius r around c: every chunk that overlaps the square plus an
     * 8-block margin is force-loaded, a smooth sandstone floor goes one block below c, and four
     * layers above it are cleared to air.
     */
    private static void vloer(ServerLevel sl, BlockPos c, int r) {
        // The shift by 4 turns block coordinates into chunk coordinates and floors negative
        // values, e.g. c.x = 1 and r = 4 give (1 - 12) >> 4 = -1 up to 13 >> 4 = 0, so chunks -1
        // and 0.
        for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++) {
            for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++) {
                sl.setChunkForced(cx, cz, true);
            }
        }
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Flag 2 sends the change to clients without the neighbour-update flag 1, so the
                // placed floor does not trigger block updates around it.
                sl.setBlock(c.offset(x, -1, z), Blocks.SMOOTH_SANDSTONE.defaultBlockState(), 2);
                for (int y = 0; y < 4; y++) {
                    sl.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * Spawns a raid boss of the given type at c as if for a group of n players and returns it; the
     * caller owns the entity and discards it at the end of its test.
     */
    private static <T extends Z6RaidBaas> T zet(ServerLevel sl, EntityType<T> type,
            Vec3 c, int n) {
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        // testN is set before stelIn and schaal run; the schaal test shows that bosses made with n
        // = 2 and n = 10 get different maxVads.
        b.testN = n;
        b.snapTo(c.x, c.y, c.z, 0, 0);
        b.stelIn(66, Element.ROZE, false, Set.of());
        // The boss's home is its spawn point.
        b.zetThuis(c);
        b.schaal(0);
        sl.addFreshEntity(b);
        return b;
    }

    // ------------------------------------------------------------------------------------------
    // De schaal
    // ------------------------------------------------------------------------------------------

    /** De HP-factor, de mechanica-slots en dat een klap bijna niet meeschaalt. */
    @GuhTest(template = "empty", batch = BATCH + "_schaal")
    public static void schaal(GameTestHelper helper) {
        // Two fixed points of the HP factor: 2 players give 1.45 and 10 give 5.05, a rise of 3.6
        // over 8 players, 0.45 per extra player.
        helper.assertTrue(Math.abs(Z6Schaal.factor(2) - 1.45) < 1e-9
                        && Math.abs(Z6Schaal.factor(10) - 5.05) < 1e-9,
                "HP factor 2 -> 1.45, 10 -> 5.05");
        // Counts outside 2..10 must give the same factor as the nearest bound, so 1 acts as 2 and
        // 14 as 10; exact equality works because the same code path yields the same double.
        helper.assertTrue(Z6Schaal.factor(1) == Z6Schaal.factor(2)
                        && Z6Schaal.factor(14) == Z6Schaal.factor(10), "clamped to 2..10");
        // Expected mechanic slots indexed by n - 2, e.g. n = 5 reads index 3 and expects 3 slots,
        // n = 10 reads index 8 and expects 5.
        int[] verwacht = {2, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int n = 2; n <= 10; n++) {
            helper.assertTrue(Z6Schaal.mech(n) == verwacht[n - 2],
                    "mechanics for " + n + " = " + verwacht[n - 2] + ", got " + Z6Schaal.mech(n));
        }
        // de schade-factor raakt bijna niet
        helper.assertTrue(Z6Schaal.schadeFactor(10) < 1.2 && Z6Schaal.schadeFactor(2) < 1.0,
                "a hit barely scales");

        // het echte pad: de MaxVads van dezelfde bazen bij 2 vs 10 spelers
        ServerLevel sl = helper.getLevel();
        // The two bosses below check scaling on real entities rather than on Z6Schaal alone.
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 4);
        Zandwachter twee = zet(sl, Z6RaidRegistry.ZANDWACHTER.get(), Vec3.atBottomCenterOf(c), 2);
        Zandwachter tien = zet(sl, Z6RaidRegistry.ZANDWACHTER.get(),
                Vec3.atBottomCenterOf(c).add(3, 0, 0), 10);
        // 3.4827586206896552 is 5.05 / 1.45, so the ratio passes only when the HP factor is the
        // sole difference between the two bosses and every other multiplier cancels.
        double ratio = tien.maxVads() / twee.maxVads();
        helper.assertTrue(Math.abs(ratio - 3.4827586206896552) < 0.01,
                "10 players vs 2: x3.4827586206896552, got x" + ratio);
        // Product of the level compensation and the global and zone-6 boss-life balance values;
        // with the base 30000 and the 2-player factor 1.45 this must match maxVads within 1.
        double comp = MobBalans.compensatie(twee.mobLevel())
                * Balans.bazenLeven()
                * Balans.bazenLevenZone(6);
        helper.assertTrue(Math.abs(twee.maxVads() - 30_000.0 * 1.45 * comp) < 1.0,
                "2 players: 30000 x 1.45 x " + comp + ", got " + twee.maxVads());
        // One plate is needed with 2 players and two with 10.
        helper.assertTrue(twee.plaatNodig() == 1 && tien.plaatNodig() == 2,
                "plate count 1 (2p) / 2 (10p)");

        // Both bosses are discarded so they do not stay in the level after the test.
        twee.discard();
        tien.discard();
        helper.succeed();
    }

    // ------------------------------------------------------------------------------------------
    // Volgorde, wipe en opruimen
    // ------------------------------------------------------------------------------------------

    /**
     * Bosses are in order, a gate opens after its boss, a wipe keeps the floor, and
     * a new start closes the gates again.
     */
    @GuhTest(template = "empty", batch = BATCH + "_reset")
    public static void verdiepingEnWipe(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos a = helper.absolutePos(new BlockPos(1, 30, 1));
        // The previous anchor is kept and restored in finally, so a failed assert does not leave
        // this test's anchor for other code.
        BlockPos oud = Z6RaidPlekken.testAnker;
        Z6RaidPlekken.testAnker = a;
        try {
            // de poortblokken leeg maken
            for (int k = 0; k <= 3; k++) {
                // All gate blocks of gates 0 to 3 are set to air before the checks that follow.
                for (BlockPos b : Z6RaidPlekken.poortBlokken(k)) {
                    sl.getChunk(b); // eerst de chunk laden
                    sl.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
                }
            }
            // Clears any raid state left over before the test group is made.
            Z6Raid.wisAlles();
            // A group of 3 starts on floor 1, where only boss 1 may spawn.
            Z6Raid.Groep g = Z6Raid.testGroep(3);
            helper.assertTrue(g.n == 3 && Z6Raid.n() == 3
                            && Z6Raid.magSpawnen(1) && !Z6Raid.magSpawnen(2),
                    "group of 3 on floor 1: only boss 1 may spawn");
            // de nieuwe start: alle poorten dicht
            Z6Raid.resetVerdiepingen(sl);
            for (int k = 0; k <= 3; k++) {
                helper.assertTrue(!Z6RaidBouw.poortOpen(sl, k), "reset: gate " + k + " closed");
            }
            // de baas van vloer 1 verslaan, de poort OP, de groep naar vloer 2
            Zandwachter z = zet(sl, Z6RaidRegistry.ZANDWACHTER.get(), Vec3.atBottomCenterOf(a), 3);
            // Defeating the floor-1 boss must move the group to floor 2 and open gate 1 only,
            // leaving gates 0 and 2 closed.
            Z6Raid.baasVerslagen(sl, z);
            helper.assertTrue(g.verdieping == 2
                            && Z6RaidBouw.poortOpen(sl, 1) && !Z6RaidBouw.poortOpen(sl, 2)
                            && !Z6RaidBouw.poortOpen(sl, 0),
                    "boss 1 cheered up: gate 1 open, group on floor 2");
            helper.assertTrue(Z6Raid.magSpawnen(2) && !Z6Raid.magSpawnen(1),
                    "now boss 2 may spawn, boss 1 not again");
            // twee wipes, de groep blijft op haar verdieping
            g.gevechtStart = 100;
            // Two wipes in a row: each is counted, yet the group keeps floor 2.
            Z6Raid.wipe(sl, g);
            Z6Raid.wipe(sl, g);
            helper.assertTrue(g.wipes == 2 && g.verdieping == 2 && g.gevechtStart == -1,
                    "two wipes counted, still floor 2, the fight timer reset");
            // Arena 2 must exist and arena 4 must have radius 21.
            helper.assertTrue(Arenas.van(Z6Raid.arenaId(2)) != null
                            && Arenas.van(Z6Raid.arenaId(4)).straal() == 21,
                    "the 4 arenas exist");
            // en weer een nieuwe start: de poort is weer dicht
            Z6Raid.resetVerdiepingen(sl);
            helper.assertTrue(!Z6RaidBouw.poortOpen(sl, 1), "a new start closes gate 1 again");
            z.discard();
        } finally {
            // Runs whether or not an assert failed, so raid state never leaks into the next test.
            Z6Raid.wisAlles();
            Z6RaidPlekken.testAnker = oud;
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------------------------------
    // De kissen en de beloning
    // ------------------------------------------------------------------------------------------

    /** Een kist per clear, geen weekgrens, en de titels. */
    @GuhTest(template = "empty", batch = BATCH + "_loot")
    public static void lootPerClear(GameTestHelper helper) {
        // One player and a group of 2 are shared by all loot checks below.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Z6Raid.Groep g = Z6Raid.testGroep(2);
        try {
            // een CLEAR, drie keer, geen week die het afkapt
            LootTabel.Resultaat eerste = Z6RaidLoot.clearKist(p, g, p.getRandom());
            LootTabel.Resultaat tweede = Z6RaidLoot.clearKist(p, g, p.getRandom());
            LootTabel.Resultaat derde = Z6RaidLoot.clearKist(p, g, p.getRandom());
            for (LootTabel.Resultaat r : List.of(eerste, tweede, derde)) {
                // Every clear must give at least 2500 coins and a bound piece whose Uitrusting
                // type starts with z6raid_sterrenzijde.
                helper.assertTrue(r.munten() >= 2500
                                && r.items().stream().anyMatch(s -> {
                                    Uitrusting u = Rollen.van(s);
                                    return u != null && u.type().startsWith("z6raid_sterrenzijde")
                                            && u.gebonden();
                                }),
                        "every clear: coins + a bound Sterrenzijde piece");
            }
            // Only the first clear is checked for the ring replica.
            helper.assertTrue(eerste.items().stream().anyMatch(s -> s.is(Z6RaidLoot.REPLICA.get())),
                    "first clear: the ring replica");
            // een raidwapen voor de klasse (Ridder = Ringbreker)
            helper.assertTrue(eerste.items().stream().anyMatch(s -> {
                        Uitrusting u = Rollen.van(s);
                        return u != null && u.type().equals("z6raid_ringbreker");
                    }),
                    "first clear: a raid weapon for your class (Ridder: Ringbreker)");
            // clearKist counts clears in the z6raid extra data, with 0 as the default when no
            // value is stored; three calls must read 3.
            helper.assertTrue(Spelers.data(p).extra("z6raid").getIntOr("clears", 0) == 3,
                    "3 clears counted, no week limit");

            // De titels
            Z6RaidLoot.titels(p, g);
            helper.assertTrue(Z6RaidLoot.heeftTitel(p, "ringbreker")
                            && Z6RaidLoot.heeftTitel(p, "sterrenaansteker"),
                    "titles after a clear without fainting");
            // A second player is added to g.flauw, which must cost the sterrenaansteker title but
            // keep ringbreker.
            ServerPlayer q = GuhMockPlayer.of(helper);
            g.flauw.add(q.getUUID());
            Z6RaidLoot.titels(q, g);
            helper.assertTrue(Z6RaidLoot.heeftTitel(q, "ringbreker")
                            && !Z6RaidLoot.heeftTitel(q, "sterrenaansteker"),
                    "fainted once: no Sterrenaansteker");

            // De CLEAR: 1 geteld, geen haak (niemand van deze groep zit in de toren)
            int voor = Z6Raid.clearsBeloond;
            int haak = Z6RaidHaken.geroepen;
            // klaar must raise clearsBeloond by exactly 1 and mark the group done;
            // Z6RaidHaken.geroepen must not change, since no member of this group is in the tower.
            Z6Raid.klaar(helper.getLevel(), g);
            helper.assertTrue(Z6Raid.clearsBeloond == voor + 1 && g.klaar(), "the clear is counted");
            helper.assertTrue(Z6RaidHaken.geroepen == haak,
                    "nobody of this test group is in the tower: no hook");

            // De baaskist van bazen 1-3: een kleine kist
            LootTabel.Resultaat baas = Z6RaidLoot.baasKist("zandwachter", p, p.getRandom());
            helper.assertTrue(baas.munten() >= 700,
                    "bosses 1-3 give a small chest");
        } finally {
            Z6Raid.wisAlles();
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------------------------------
    // Zandwachter en Spiegelvizier
    // ------------------------------------------------------------------------------------------

    /** De Zandloper: zandhuid tot de draai, dan kwetsbaar. */
    @GuhTest(template = "empty", batch = BATCH + "_zandloper", timeoutTicks = 200)
    public static void zandloper(GameTestHelper helper) {
        // Floor radius 16 gives room for the boss and both plates.
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 16);
        Zandwachter z = zet(sl, Z6RaidRegistry.ZANDWACHTER.get(), Vec3.atBottomCenterOf(c), 2);
        // With n = 2 the boss needs one plate, yet both plate positions 0 and 1 get a player.
        ServerPlayer a = speler(helper, z.plaat(0));
        ServerPlayer b = speler(helper, z.plaat(1));
        // testFilter accepts only a and b.
        z.testFilter = q -> q == a || q == b;

        // Before the turn a hit of 1000 must cost exactly 500 vads.
        double v0 = z.vads();
        z.krijgSchade(1000, a);
        double zonder = v0 - z.vads();
        helper.assertTrue(Math.abs(zonder - 500) < 1, "zandhuid: x0.5 before the turn, got " + zonder);

        // de draai, daarna op BEIDE platen, dan pas om
        z.startZandloper(sl);
        helper.runAfterDelay(60, () -> {
            // Both players are put back on their plate positions right before the check.
            a.snapTo(z.plaat(0).x, z.plaat(0).y, z.plaat(0).z);
            b.snapTo(z.plaat(1).x, z.plaat(1).y, z.plaat(1).z);
            // After the turn omgedraaid is 1, the boss is kwetsbaar and loopt is false.
            helper.assertTrue(z.omgedraaid == 1 && z.kwetsbaar() && !z.loopt(),
                    "both plates held: turned over (" + z.opPlaat(0) + "/" + z.opPlaat(1) + ")");
            double v = z.vads();
            // A hit of 1000 without a source now costs the full 1000.
            z.krijgSchade(1000, null);
            helper.assertTrue(Math.abs(v - z.vads() - 1000) < 1,
                    "kwetsbaar: full damage, got " + (v - z.vads()));
            z.discard();
            helper.succeed();
        });
    }

    /** Het Spiegelvizier: foute spiegels maken een kloon, de echte ontmaskeren hem. */
    @GuhTest(template = "empty", batch = BATCH + "_spiegel", timeoutTicks = 200)
    public static void spiegels(GameTestHelper helper) {
        // Floor radius 18 gives room for the image spots.
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 18);
        // With n = 4 the boss must show 3 image spots and 2 mirrors once hidden.
        Spiegelvizier s = zet(sl, Z6RaidRegistry.SPIEGELVIZIER.get(), Vec3.atBottomCenterOf(c), 4);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(3, 0, 3));
        s.testFilter = q -> q == p;
        // verstop hides the boss; while hidden a hit of 1000 must change nothing.
        s.verstop(sl);
        helper.assertTrue(s.verstopt() && s.plekken().size() == 3 && s.spiegels().size() == 2,
                "4 players: 3 images, 2 mirrors");
        double v = s.vads();
        s.krijgSchade(1000, p);
        helper.assertTrue(s.vads() == v, "hidden = immune");

        // twee bundels op een VALS beeld
        int echt = s.echtePlek();
        helper.assertTrue(echt >= 0, "the real one stands on an image spot");
        // The next spot modulo the spot count is never the real one; with 3 spots and echt = 2 it
        // gives 0.
        int nep = (echt + 1) % s.plekken().size();
        for (Z3Doel d : s.spiegels()) {
            // Each mirror is used until its stand, taken with floorMod so negative stands map into
            // 0..size-1, points at the fake spot.
            while (Math.floorMod(d.stand(), s.plekken().size()) != nep) {
                s.doelGebruikt(d, p);
            }
        }
        // After 50 ticks the two beams on a fake image must have given at least one error and one
        // clone.
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(s.fouten >= 1 && s.klonen() >= 1,
                    "two beams on a fake image: it breaks into a clone");
            // nu de echte
            for (Z3Doel d1 : s.spiegels()) {
                // echtePlek is read again on every pass rather than reusing echt, so the mirrors
                // aim where the real one stands now.
                while (Math.floorMod(d1.stand(), s.plekken().size()) != s.echtePlek()) {
                    s.doelGebruikt(d1, p);
                }
            }
            // After 20 more ticks ontmaskerd is 1 and the boss is no longer hidden but kwetsbaar.
            helper.runAfterDelay(20, () -> {
                helper.assertTrue(s.ontmaskerd == 1 && !s.verstopt() && s.kwetsbaar(),
                        "two beams on the real one: unmasked");
                s.discard();
                helper.succeed();
            });
        });
    }

    // ------------------------------------------------------------------------------------------
    // De Sterrenbeelden, de kernproef
    // ------------------------------------------------------------------------------------------

    /** De Knuffel wekt er twee erbij, en alleen als ze alle drie in het venster uit zijn, ploffen ze. */
    @GuhTest(template = "empty", batch = BATCH + "_sterren", timeoutTicks = 400)
    public static void sterrenbeelden(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 16);
        // Only the Knuffel is spawned; the other two figures must come from it.
        Sterrenbeeld k = zet(sl, Z6RaidRegistry.STER_KNUFFEL.get(), Vec3.atBottomCenterOf(c), 2);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(4, 0, 0));
        k.testFilter = q -> q == p;

        // na 20 ticks: de Knuffel heeft zijn twee beelden opgeroepen
        helper.runAfterDelay(20, () -> {
            java.util.List<Sterrenbeeld> alle = k.alle();
            helper.assertTrue(alle.size() == 3, "the Knuffel brought the Bultguh and the Pluis, got " + alle.size());
            // soort 2 picks the Pluis; orElseThrow fails the test if no figure has that soort.
            Sterrenbeeld pluis = alle.stream().filter(s -> s.soort() == 2).findFirst().orElseThrow();
            // alleen de Pluis uit, de twee anderen nog niet
            pluis.krijgSchade(pluis.vads() + 10, p);
            helper.assertTrue(pluis.uit() && !pluis.geplofd() && k.venster() >= 0,
                    "the Pluis is out (not beaten), the window runs");

            // Wacht tot het venster voorbij is (210 ticks): dan steken ze elkaar weer aan
            helper.runAfterDelay(210, () -> {
                helper.assertTrue(k.aangestoken == 1
                                && !pluis.uit() && pluis.vads() > pluis.maxVads() * 0.3,
                        "too late: they lit each other again (40 %)");

                // nu alle drie binnen het venster
                for (Sterrenbeeld s : k.alle()) {
                    s.krijgSchade(s.vads() + 10, p);
                }
                // Only with all three out in the window does the Knuffel report geplofd.
                helper.assertTrue(k.geplofd(), "all three out in the window: cheered up together");
                helper.succeed();
            });
        });
    }

    // ------------------------------------------------------------------------------------------
    // De deur van de boog, in beide richtingen
    // ------------------------------------------------------------------------------------------

    /**
     * De nis is de deur, in beide richtingen.
     */
    @GuhTest(template = "empty", batch = BATCH + "_deur")
    public static void deurNaarWachtzaal(GameTestHelper helper) {
        // Both static positions are swapped for this test and restored in finally.
        ServerLevel sl = helper.getLevel();
        // 4000 blokken opzij, los van de andere tests
        BlockPos a = helper.absolutePos(new BlockPos(1, 30, 1)).offset(0, 0, 4000);
        BlockPos d = helper.absolutePos(new BlockPos(40, 2, 1)).offset(0, 0, 4000);
        BlockPos oudA = Z6RaidPlekken.testAnker;
        BlockPos oudP = Z6RaidPlekken.testPoort;
        Z6RaidPlekken.testAnker = a;
        Z6RaidPlekken.testPoort = d;
        try {
            // Floor radius 22 around the hall centre of floor 0 gives room for the hall.
            vloer(sl, Z6RaidPlekken.midden(0), 22);

            // ------------------------------------------------------------------------------
            // De NIS is de deur: de kant kiest de richting
            // ------------------------------------------------------------------------------
            vloer(sl, d, 8); // grond in de nis, anders valt de speler door de test
            // Every cell centre from dx -1 to 3 and dz -4 to 4 around the door, 45 cells in all,
            // must count as the door.
            for (int dx = -1; dx <= 3; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    helper.assertTrue(Z6RaidPlekken.bijPoort(d.getX() + dx + 0.5, d.getY(), d.getZ() + dz + 0.5),
                            "niche cell " + dx + "," + dz + " is the door");
                }
            }
            // de buitenplek ligt niet in de deurbox
            BlockPos uit = Z6RaidPlekken.buiten();
            helper.assertTrue(!Z6RaidPlekken.bijPoort(uit.getX() + 0.5, uit.getY(), uit.getZ() + 0.5),
                    "the outside spot is not in the door box");

            // -- aan de zijkant van de nis: naar binnen
            ServerPlayer p = speler(helper, new Vec3(d.getX() + 2.5, d.getY(), d.getZ() + 4.5));
            helper.assertTrue(Z6Raid.deur(sl, p) == 1, "the side of the niche takes you in");
            helper.assertTrue(Z6RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == 0,
                    "you are in De Wachtzaal, got " + p.position());

            // -- in de ZAAL staan doet niets
            helper.assertTrue(Z6Raid.deur(sl, p) == 0, "standing in the Wachtzaal: nothing happens");

            // -- op de uitgangsboog: naar buiten
            BlockPos u = Z6RaidPlekken.uitgang();
            p.snapTo(u.getX() + 0.5, u.getY(), u.getZ() + 0.5);
            helper.assertTrue(Z6Raid.deur(sl, p) == -1, "the exit arch takes you out");
            // buiten, op de bovenste trede voor de deur, en geen teleport-lus
            helper.assertTrue(Z6RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == -1
                            && !Z6RaidPlekken.bijPoort(p.getX(), p.getY(), p.getZ()),
                    "outside, on the stair top in front of the door, got " + p.position());
            // Five more calls from the outside spot must all return 0, so the player is not sent
            // back and forth.
            for (int i = 0; i < 5; i++) {
                helper.assertTrue(Z6Raid.deur(sl, p) == 0, "no teleport loop: standing outside does nothing");
            }

            // -- en weer naar binnen
            p.snapTo(d.getX() + 0.5, d.getY(), d.getZ() + 0.5);
            helper.assertTrue(Z6Raid.deur(sl, p) == 1
                    && Z6RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == 0,
                    "the door works again");

            helper.succeed();
        } finally {
            Z6RaidPlekken.testAnker = oudA;
            Z6RaidPlekken.testPoort = oudP;
        }
    }

    // ------------------------------------------------------------------------------------------
    // De start: de cirkel, de drempel, de verse arena
    // ------------------------------------------------------------------------------------------

    /**
     * Het echte pad: twee spelers op de startcirkel, drie seconden,
     * en de raid voor BEIDE begonnen.
     */
    @GuhTest(template = "empty", batch = BATCH + "_cirkel")
    public static void startCirkel(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // verderop, los van de andere tests
        BlockPos a = helper.absolutePos(new BlockPos(1, 30, 1)).offset(0, 0, 4300);
        // The old anchor, group and a copy of RIJ are kept so finally can restore all three.
        BlockPos oudA = Z6RaidPlekken.testAnker;
        Z6RaidPlekken.testAnker = a;
        Z6Raid.Groep oudG = Z6Raid.groep;
        List<List<UUID>> oudRij = new ArrayList<>(Z6Raid.RIJ);
        // The test starts with no group and an empty RIJ, so only its own players count.
        Z6Raid.groep = null;
        Z6Raid.RIJ.clear();
        try {
            vloer(sl, Z6RaidPlekken.midden(0), 22);
            // The gate chunks are loaded before the circle runs.
            for (int k = 0; k <= 3; k++) {
                for (BlockPos b : Z6RaidPlekken.poortBlokken(k)) {
                    sl.getChunk(b); // eerst de chunk laden
                }
            }
            // The first player stands on the start circle position.
            Vec3 c = Z6RaidPlekken.start();
            ServerPlayer een = speler(helper, c);

            // een speler alleen start NOOIT iets
            long t = 100_000;
            for (int i = 0; i <= 8; i++) {
                Z6Raid.cirkel(sl, t + i * 10);
            }
            helper.assertTrue(Z6Raid.groep() == null, "one player on the circle never starts the raid");

            // de tweede erop: na drie seconden is de raid BEGONNEN voor BEIDE, en op verdieping 1
            ServerPlayer twee = speler(helper, c.add(1, 0, 0));
            long t2 = t + 200;
            // 8 calls from t2 to t2 + 70 span 70 ticks, more than the three seconds, or 60 ticks,
            // named in the checks.
            for (int i = 0; i <= 7; i++) {
                Z6Raid.cirkel(sl, t2 + i * 10);
            }
            // The group must hold both players, have n = 2 and an empty nep list.
            Z6Raid.Groep g = Z6Raid.groep();
            helper.assertTrue(g != null && g.leden.contains(een.getUUID()) && g.leden.contains(twee.getUUID())
                            && g.n == 2 && g.nep.isEmpty(),
                    "two real players for 3 s: the raid starts for both (no made-up members)");
            // Starting must also have moved the players up to floor 1.
            helper.assertTrue(Z6RaidPlekken.verdieping(een.getX(), een.getY(), een.getZ()) == 1,
                    "the group went up to floor 1, got " + een.position());
            // de volgregel: binnen naar de cirkel, buiten naar de deur
            helper.assertTrue(Z6RaidHeraut.volgRegel(true).doel().orElseThrow()
                            .equals(BlockPos.containing(Z6RaidPlekken.start()))
                            && Z6RaidHeraut.volgRegel(false).doel().orElseThrow()
                            .equals(Z6RaidPlekken.poort()),
                    "tracker: circle inside, door outside");
            helper.succeed();
        } finally {
            Z6RaidPlekken.testAnker = oudA;
            Z6Raid.groep = oudG;
            Z6Raid.RIJ.clear();
            Z6Raid.RIJ.addAll(oudRij);
        }
    }

    /**
     * Vanaf de plek waar de deur je neerzet zijn de startcirkel, de uitgang en de
     * zaalwachter te voet bereikbaar, binnen 26 blokken van het midden.
     */
    @GuhTest(template = "empty", batch = BATCH + "_zaal", timeoutTicks = 400)
    public static void wachtzaalBereikbaar(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // verderop, los van de andere tests
        BlockPos a = helper.absolutePos(new BlockPos(1, 30, 1)).offset(0, 0, 4600);
        BlockPos oudA = Z6RaidPlekken.testAnker;
        Z6RaidPlekken.testAnker = a;
        try {
            // zetTemplate must report that it placed the hall template.
            helper.assertTrue(Z6RaidBouw.zetTemplate(sl), "the binnentoren template exists");
            BlockPos m = Z6RaidPlekken.midden(0);
            // Begin op de aankomstplek van de deur
            BlockPos van = m.offset(8, 0, 0);
            // Breadth-first search over standable cells: gezien holds every cell found, rij the
            // ones still to expand.
            Set<BlockPos> gezien = new HashSet<>();
            ArrayDeque<BlockPos> rij = new ArrayDeque<>();
            helper.assertTrue(staan(sl, van), "the arrival spot is standable");
            gezien.add(van);
            rij.add(van);
            while (!rij.isEmpty()) {
                BlockPos b = rij.poll();
                // From each cell the four horizontal neighbours are tried at the same height, then
                // one block lower, so the search walks and steps down but never climbs.
                for (Direction r : Direction.Plane.HORIZONTAL) {
                    for (int dy = 0; dy >= -1; dy--) { // gelijk of een blok omlaag
                        BlockPos n = b.relative(r).offset(0, dy, 0);
                        // Cells more than 26 blocks from the centre in X or Z are left out, which
                        // keeps the search finite.
                        if (Math.abs(n.getX() - m.getX()) <= 26 && Math.abs(n.getZ() - m.getZ()) <= 26
                                && !gezien.contains(n) && staan(sl, n)) {
                            gezien.add(n);
                            rij.add(n);
                            // The break comes only after a new cell is added; if the level cell is
                            // already seen or not standable, the cell one lower is still tried.
                            break;
                        }
                    }
                }
            }
            // The start circle's block must be found exactly, the exit arch within 1.6 blocks and
            // the hall keeper within 1.5.
            BlockPos cirkel = BlockPos.containing(Z6RaidPlekken.start());
            BlockPos uit = Z6RaidPlekken.uitgang();
            helper.assertTrue(gezien.contains(cirkel),
                    "the start circle is reachable from the door's arrival spot (" + gezien.size() + " cells)");
            helper.assertTrue(gezien.stream().anyMatch(b -> b.closerThan(uit, 1.6)),
                    "the exit arch is reachable (no softlock)");
            // de zaalwachter staat op een bereikbare plek
            helper.assertTrue(gezien.stream()
                            .anyMatch(b -> b.closerThan(Z6RaidHeraut.zaalwachter(), 1.5)),
                    "the hall keeper stands on a walkable spot");
            helper.succeed();
        } finally {
            // The anchor is restored even when an assert fails.
            Z6RaidPlekken.testAnker = oudA;
        }
    }

    /** Voet op een stevige bodem, lichaam en hoofd in de lucht. */
    private static boolean staan(ServerLevel sl, BlockPos b) {
        // A cell is standable when the block below has a collision shape and the cell and the
        // block above have none, e.g. air over stone counts but a cell under a low ceiling does
        // not.
        return !sl.getBlockState(b.below()).getCollisionShape(sl, b.below()).isEmpty()
                && sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()
                && sl.getBlockState(b.above()).getCollisionShape(sl, b.above()).isEmpty();
    }
}

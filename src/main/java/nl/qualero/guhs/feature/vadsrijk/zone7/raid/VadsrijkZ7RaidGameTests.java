/*
 * Exercises the zone-7 raid in GameTests: scaling numbers, entering through the door, floors,
 * gates and wipes, boss chests handed over at the door, clear loot and hooks, and the timed
 * mechanics of two bosses. Tests that touch raid locations point the static
 * Z7RaidPlekken.testPoort and testAnker into the test area and put the old values back in finally.
 * Some also swap Z7Raid.TEST_STRENG, BaasKist.CEREMONIE or a QuestMotor action, and
 * Z7Raid.wisAlles clears raid state before and after. The helpers vloer, zet and speler prepare
 * ground, bosses and players. The tests read Z7Raid.deur as 2 for pushed back, 1 for taken in, 0
 * for nothing and -1 for taken out.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor de zone-7-raid: schaal, de deur, verdiepingen en wipe, baaskisten, de clear,
 * de omroep en de wijsneus.
 */
public class VadsrijkZ7RaidGameTests {

    /**
     * Each test appends its own suffix to this name, so no two tests share a batch. Several of
     * them change shared static fields and restore those fields in finally.
     */
    private static final String BATCH = "vadsrijk_z7raid";

    /** Een creatieve testspeler op de gegeven plek, met volle vads. */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.CREATIVE);
        p.snapTo(waar.x, waar.y, waar.z);
        // Vads live in the player's Spelers data; setting them to maxVads gives a full pool before
        // any boss acts.
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /** Houdt de chunks rondom geladen, legt een stenen vloer en maakt de ruimte erboven leeg. */
    private static void vloer(ServerLevel sl, BlockPos c, int r) {
        // Forces every chunk under the floor plus an 8-block margin. The >> 4 turns a block
        // coordinate into its chunk coordinate, rounding down for negatives too. Example: c.x =
        // 100 and r = 4 give (100 - 12) >> 4 = 5 up to (100 + 12) >> 4 = 7, so chunk x 5 to 7 are
        // forced.
        for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++)
            for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++)
                sl.setChunkForced(cx, cz, true);
        // Covers the (2r + 1) by (2r + 1) square around c, for example 9 by 9 for r = 4 and 33 by
        // 33 for r = 16.
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Flag 2 sends the change to clients without neighbour block updates. The floor
                // sits one block below c, so anything placed at c's bottom center stands on it.
                sl.setBlock(c.offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                // Empties the four layers from c up to c + 3 above each floor block.
                for (int y = 0; y < 4; y++) {
                    sl.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** Zet een raidbaas op lv 70 neer, geschaald voor n spelers, met z'n thuis op c. */
    private static <T extends Z7RaidBaas> T zet(ServerLevel sl, EntityType<T> type, Vec3 c, int n) {
        // The entity is created but not yet in the level, so every setting below happens before
        // addFreshEntity.
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        // testN carries the player count n into the boss and is set before stelIn and schaal run,
        // so any scaling they do can read it.
        b.testN = n;
        b.snapTo(c.x, c.y, c.z, 0, 0);
        // Level 70 is what the schaal test later reads back through mobLevel().
        b.stelIn(70, Element.ROZE, false, Set.of());
        // The boss's home is its spawn point c.
        b.zetThuis(c);
        b.schaal(0);
        // Added last, after level, home and scale are set.
        sl.addFreshEntity(b);
        return b;
    }

    // ====================================================================================
    // Schaal: HP-factor, mechanieken, adds en kleppen
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_schaal")
    public static void schaal(GameTestHelper helper) {
        // Solo is compared with == and the other two within 1e-9 to absorb floating-point
        // rounding.
        helper.assertTrue(
                Z7Schaal.factor(1) == 0.8
                        && Math.abs(Z7Schaal.factor(2) - 1.45) < 1e-9
                        && Math.abs(Z7Schaal.factor(10) - 5.05) < 1e-9,
                "HP factor solo 0.8, 2 -> 1.45, 10 -> 5.05");
        // The expected mechanic counts for n = 1 to 10 follow (n + 1) / 2 in integer division; for
        // example n = 7 gives 8 / 2 = 4.
        int[] verwacht = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
        for (int n = 1; n <= 10; n++) {
            helper.assertTrue(Z7Schaal.mech(n) == verwacht[n - 1],
                    "mechanics for " + n + " = " + verwacht[n - 1] + ", got " + Z7Schaal.mech(n));
        }
        // Only the two ends of the adds range are checked: 1 solo and 4 with ten players.
        helper.assertTrue(Z7Schaal.adds(1) == 1 && Z7Schaal.adds(10) == 4,
                "adds 1 solo, 4 with 10");
        // klepTicks is a duration, so a larger value for one player than for two means a slower
        // valve solo.
        helper.assertTrue(Z7Schaal.klepTicks(1) > Z7Schaal.klepTicks(2),
                "a valve turns slower solo");

        ServerLevel sl = helper.getLevel();
        // The boss center is one block in and two up in the test area. A vloer of radius 4 also
        // puts floor under the second boss, which stands 3 blocks along x.
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 4);
        // The two POSTERWAND bosses differ only in n (1 and 10) and in position, so their max vads
        // compare the scaling alone.
        Posterwand een = zet(sl, Z7RaidRegistry.POSTERWAND.get(), Vec3.atBottomCenterOf(c), 1);
        Posterwand tien = zet(sl, Z7RaidRegistry.POSTERWAND.get(),
                Vec3.atBottomCenterOf(c).add(3, 0, 0), 10);
        // The expected ratio is factor(10) / factor(1) = 5.05 / 0.8 = 6.3125, so max vads must
        // scale by that factor and nothing else. The 0.01 tolerance absorbs rounding.
        double ratio = tien.maxVads() / een.maxVads();
        helper.assertTrue(Math.abs(ratio - 6.312499999999999) < 0.01,
                "10 players vs solo: x6.312499999999999, got x" + ratio);
        // baasZone and mobLevel are checked only on the solo boss.
        helper.assertTrue(een.baasZone() == 7 && een.mobLevel() == 70, "a zone-7 boss at lv 70");
        // Both bosses are discarded before succeed so they do not outlive the test.
        een.discard();
        tien.discard();
        helper.succeed();
    }

    // ====================================================================================
    // De deur die je opent + instappen + weer dicht
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_deur")
    public static void deur(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos poort = helper.absolutePos(new BlockPos(2, 2, 12));
        // The old static locations are kept so finally can restore them whatever happens in the
        // try.
        BlockPos oudP = Z7RaidPlekken.testPoort;
        BlockPos oudA = Z7RaidPlekken.testAnker;
        Z7RaidPlekken.testPoort = poort;
        Z7RaidPlekken.testAnker = helper.absolutePos(new BlockPos(30, 30, 1));
        Z7Raid.TEST_STRENG = true;
        try {
            // Clears raid state first, so the door is checked from a known start; the first assert
            // expects it not to be open.
            Z7Raid.wisAlles();
            ServerPlayer p = GuhMockPlayer.of(helper);
            p.setGameMode(GameType.SURVIVAL);
            // The doorway point is one block up and four blocks toward negative z from the gate's
            // bottom center. bijPoort must count it inside the doorway box, or the rest of the
            // test means nothing.
            Vec3 inDeur = Vec3.atBottomCenterOf(poort).add(0, 1, -4);
            helper.assertTrue(Z7RaidPlekken.bijPoort(inDeur.x, inDeur.y, inDeur.z),
                    "the doorway box");

            // Zonder quest dicht -> teruggeduwd.
            p.snapTo(inDeur.x, inDeur.y, inDeur.z);
            // Without the quest step, open is false and deur returns 2, the pushed-back code.
            helper.assertTrue(!Z7Raid.open(p) && Z7Raid.deur(sl, p) == 2,
                    "not opened yet: sealed, pushed back");

            // De quest-actie opent de deur.
            BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z7_raid");
            // The raid's quest action is looked up under z7_raid in QuestMotor.ACTIES and called
            // directly with the arguments open and dicht.
            helper.assertTrue(actie != null, "quest action z7_raid registered");
            actie.accept(p, "open");
            helper.assertTrue(Z7Raid.open(p), "z7_raid:open opens it");

            // Door de deur -> in, de eerste zaal.
            p.snapTo(poort.getX() + 0.5, poort.getY(), poort.getZ() + 0.5);
            // The player first stands on the gate block and deur is called with its result
            // ignored. Only the call from the doorway after that is expected to return 1.
            Z7Raid.deur(sl, p);
            p.snapTo(inDeur.x, inDeur.y, inDeur.z);
            helper.assertTrue(Z7Raid.deur(sl, p) == 1, "opened: the door takes you in");
            // verdieping maps a position to a floor index; 0 is the first hall, where entering
            // puts the player.
            helper.assertTrue(Z7RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == 0,
                    "in: De Stille Wachtzaal, got floor " + Z7RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()));

            // Weer dicht kunnen (dev/tests).
            actie.accept(p, "dicht");
            // dicht undoes open for the same player.
            helper.assertTrue(!Z7Raid.open(p), "z7_raid:dicht closes it again (dev/tests)");
        } finally {
            // Because this runs in finally, even a failed assert leaves TEST_STRENG off, the raid
            // cleared and the old gate and anchor back in place.
            Z7Raid.TEST_STRENG = false;
            Z7Raid.wisAlles();
            Z7RaidPlekken.testPoort = oudP;
            Z7RaidPlekken.testAnker = oudA;
        }
        helper.succeed();
    }

    // ====================================================================================
    // Verdiepingen en poorten + wipe + reset bij een nieuwe start
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_reset")
    public static void verdiepingEnWipe(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // The anchor goes thirty up in the test area; the three gates are located from it through
        // poortBlokken.
        BlockPos a = helper.absolutePos(new BlockPos(1, 30, 1));
        BlockPos oud = Z7RaidPlekken.testAnker;
        Z7RaidPlekken.testAnker = a;
        try {
            // De blokken van de drie poorten leegmaken voor een schone lei.
            for (int k = 0; k < 3; k++) {
                for (BlockPos b : Z7RaidPlekken.poortBlokken(k)) {
                    sl.getChunk(b); // laadt het chunk, zodat het blok ook echt bestaat
                    sl.setBlock(b, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                }
            }
            Z7Raid.wisAlles();

            // testGroep(1) makes a one-player group. The test keeps the object so it can read
            // verdieping, wipes and gevechtStart after the raid calls.
            Z7Raid.Groep g = Z7Raid.testGroep(1);
            // A fresh solo group starts on floor 1, where magSpawnen allows boss 1 but not boss 2.
            helper.assertTrue(g.n == 1 && Z7Raid.n() == 1 && Z7Raid.magSpawnen(1) && !Z7Raid.magSpawnen(2),
                    "solo group on floor 1: only boss 1 may spawn");

            // resetVerdiepingen is expected to close gates 0 to 2, which are checked one by one
            // below.
            Z7Raid.resetVerdiepingen(sl);
            for (int k = 0; k < 3; k++) {
                helper.assertTrue(!Z7RaidBouw.poortOpen(sl, k), "reset: gate " + k + " closed");
            }

            // Een baas verslagen: de poort naar de volgende verdieping gaat open.
            Posterwand z = zet(sl, Z7RaidRegistry.POSTERWAND.get(), Vec3.atBottomCenterOf(a), 1);
            // Defeating the boss moves the group from floor 1 to 2 and opens gate 1 only; gate 2
            // stays shut.
            Z7Raid.baasVerslagen(sl, z);
            helper.assertTrue(g.verdieping == 2 && Z7RaidBouw.poortOpen(sl, 1)
                            && !Z7RaidBouw.poortOpen(sl, 2),
                    "boss 1 cheered up: gate 1 open, floor 2");

            // Wipe: telt mee, de verdieping blijft, het gevecht is voorbij.
            g.gevechtStart = 100;
            // gevechtStart was set to 100 just before, so the wipe has a running fight to end.
            // Afterwards -1 marks no fight, verdieping stays 2 and wipes goes from 0 to 1.
            Z7Raid.wipe(sl, g);
            helper.assertTrue(g.wipes == 1 && g.verdieping == 2 && g.gevechtStart == -1,
                    "a wipe counted, still floor 2");

            // Een nieuwe start sluit de poorten weer.
            Z7Raid.resetVerdiepingen(sl);
            // The second reset closes gate 1 again, even though the group object still says floor
            // 2.
            helper.assertTrue(!Z7RaidBouw.poortOpen(sl, 1), "a new start closes gate 1 again");
            z.discard();
        } finally {
            Z7Raid.wisAlles();
            Z7RaidPlekken.testAnker = oud;
        }
        helper.succeed();
    }

    // ====================================================================================
    // Klaar: het midden is pas de uitgang als je eerst bent weggestapt
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_klaarmidden")
    public static void klaarMidden(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos oudP = Z7RaidPlekken.testPoort;
        BlockPos oudA = Z7RaidPlekken.testAnker;
        // The ceremony hook is saved, set to null below so BaasKist.plaats runs without it, and
        // restored in finally.
        BaasKist.Ceremonie oudC = BaasKist.CEREMONIE;
        Z7RaidPlekken.testPoort = helper.absolutePos(new BlockPos(2, 2, 12));
        // The anchor is moved 24 blocks below (30, 2, 1); midden(3) is read from the raid
        // positions only after this.
        Z7RaidPlekken.testAnker = helper.absolutePos(new BlockPos(30, 2, 1)).offset(0, -24, 0);
        try {
            Z7Raid.wisAlles();
            BlockPos m = Z7RaidPlekken.midden(3);
            // A radius of 8 around the top floor's middle covers both the chest five blocks away
            // and the step three blocks aside.
            vloer(sl, m, 8);

            ServerPlayer p = GuhMockPlayer.of(helper);
            p.setGameMode(GameType.SURVIVAL);
            Z7Raid.Groep g = Z7Raid.testGroep(1);
            // Floor 4 with klaarOp at the current tick is the cleared state in which the middle
            // exit is tested.
            g.verdieping = 4;
            g.klaarOp = sl.getGameTime();
            // Geen ceremonie in deze test.
            BaasKist.CEREMONIE = null;

            // Een baaskist bij het midden van de bovenste verdieping.
            BlockPos kist = m.offset(5, 0, 0);
            // The chest holds one diamond and 0 coins, and p owns it.
            BaasKist.plaats(sl, p, kist, new LootTabel.Resultaat(
                    java.util.List.of(new ItemStack(Items.DIAMOND)), 0));
            helper.assertTrue(sl.getBlockState(kist).is(KernRegistry.BAASKIST.get()),
                    "the chest stands");

            // Net na de clear in het midden staan is nog geen uitgang.
            Vec3 midden = Vec3.atBottomCenterOf(m);
            p.snapTo(midden.x, midden.y, midden.z);
            // deur returns 0 here, so standing in the middle right after the clear does nothing.
            helper.assertTrue(Z7Raid.deur(sl, p) == 0,
                    "standing in the middle at the clear: NOT thrown out");

            // Ook later niet, zolang je nooit bent weggestapt.
            g.klaarOp = sl.getGameTime() - 120;
            // klaarOp is now 120 ticks in the past (6 s at 20 ticks per second), which shows that
            // time alone does not turn the middle into the exit.
            helper.assertTrue(Z7Raid.deur(sl, p) == 0,
                    "still in the middle (never stepped away): stays");

            // Eerst even weg van het midden ...
            p.snapTo(midden.x + 3, midden.y, midden.z);
            // Three blocks along x counts as away from the middle, and deur still returns 0 for
            // that step.
            helper.assertTrue(Z7Raid.deur(sl, p) == 0, "stepped away");

            // ... dan terug naar het midden -> pas NU is het de uitgang.
            p.snapTo(midden.x, midden.y, midden.z);
            // Only this return to the middle gives -1, the taken-out code.
            helper.assertTrue(Z7Raid.deur(sl, p) == -1, "back into the middle: now it is the way out");

            // Bij het verlaten gaat de kist niet verloren.
            helper.assertTrue(!sl.getBlockState(kist).is(KernRegistry.BAASKIST.get())
                            && p.getInventory().countItem(Items.DIAMOND) == 1,
                    "the chest left behind was handed over on the way out");
        } finally {
            BaasKist.CEREMONIE = oudC;
            Z7Raid.wisAlles();
            Z7RaidPlekken.testPoort = oudP;
            Z7RaidPlekken.testAnker = oudA;
        }
        helper.succeed();
    }

    // ====================================================================================
    // Oude baaskisten in de toren gaan bij de deur naar hun eigenaar, precies een keer
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_oudekist")
    public static void oudeKistBijDeur(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos poort = helper.absolutePos(new BlockPos(2, 2, 12));
        BlockPos oudP = Z7RaidPlekken.testPoort;
        BlockPos oudA = Z7RaidPlekken.testAnker;
        BaasKist.Ceremonie oudC = BaasKist.CEREMONIE;
        BaasKist kistBlok = KernRegistry.BAASKIST.get();
        Z7RaidPlekken.testPoort = poort;
        // The anchor is at (30, 14, 1) in the test area, well apart from the gate at (2, 2, 12).
        Z7RaidPlekken.testAnker = helper.absolutePos(new BlockPos(30, 14, 1));
        Z7Raid.TEST_STRENG = true;
        try {
            Z7Raid.wisAlles();
            BaasKist.CEREMONIE = null;

            // Een vloer (met geladen chunks) op de bovenste verdieping, waar de kisten komen.
            BlockPos m = Z7RaidPlekken.midden(3);
            vloer(sl, m, 8);
            // En een vloer naast de wachtzaal.
            vloer(sl, Z7RaidPlekken.midden(0).offset(8, 0, 0), 2);

            ServerPlayer p = GuhMockPlayer.of(helper);
            ServerPlayer q = GuhMockPlayer.of(helper);
            p.setGameMode(GameType.SURVIVAL);
            q.setGameMode(GameType.SURVIVAL);
            // Inventories are cleared so that every item count below starts at zero.
            p.getInventory().clearContent();
            q.getInventory().clearContent();
            // k1 and k2 belong to p and kq to q. All three are on the top floor: three and five
            // blocks east of its middle, and five blocks west.
            BlockPos k1 = m.offset(3, 0, 0);
            BlockPos k2 = m.offset(5, 0, 0);
            // En een kist van iemand anders.
            BlockPos kq = m.offset(-5, 0, 0);
            // p's chests hold two diamonds and one gold ingot; q's chest holds one emerald.
            BaasKist.plaats(sl, p, k1, new LootTabel.Resultaat(
                    java.util.List.of(new ItemStack(Items.DIAMOND, 2)), 0));
            BaasKist.plaats(sl, p, k2, new LootTabel.Resultaat(
                    java.util.List.of(new ItemStack(Items.GOLD_INGOT)), 0));
            BaasKist.plaats(sl, q, kq, new LootTabel.Resultaat(
                    java.util.List.of(new ItemStack(Items.EMERALD)), 0));
            helper.assertTrue(sl.getBlockState(k1).is(kistBlok) && sl.getBlockState(k2).is(kistBlok)
                            && sl.getBlockState(kq).is(kistBlok),
                    "two chests of hers and one of somebody else stand on the top floor");

            // Alles wissen en de deur voor haar openen.
            Z7Raid.wisAlles();
            // The chests were placed before this wisAlles and kq still stands later, so clearing
            // raid state leaves placed chests alone.
            BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z7_raid");
            actie.accept(p, "open");
            Vec3 inDeur = Vec3.atBottomCenterOf(poort).add(0, 1, -4);
            // The doorway lies outside inToren, so entering is a move from outside into the tower.
            helper.assertTrue(!Z7RaidPlekken.inToren(inDeur.x, inDeur.y, inDeur.z),
                    "the doorway is outside the tower");
            p.snapTo(poort.getX() + 0.5, poort.getY(), poort.getZ() + 0.5);
            // This is the same two-step entry as in the door test: the gate block first, with the
            // result ignored, then the doorway.
            Z7Raid.deur(sl, p);
            p.snapTo(inDeur.x, inDeur.y, inDeur.z);
            helper.assertTrue(Z7Raid.deur(sl, p) == 1, "the door takes her in");
            helper.assertTrue(Z7RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == 0,
                    "in the waiting room");

            // Wie een kist in de toren heeft, krijgt de inhoud bij het binnengaan.
            net.minecraft.world.entity.player.Inventory inv = p.getInventory();
            // Entering delivers every chest p owns in the tower: 2 diamonds from k1 and 1 gold
            // from k2.
            helper.assertTrue(inv.countItem(Items.DIAMOND) == 2
                            && inv.countItem(Items.GOLD_INGOT) == 1,
                    "both her old chests handed over on the way in: "
                            + inv.countItem(Items.DIAMOND) + " diamonds, "
                            + inv.countItem(Items.GOLD_INGOT) + " gold");
            helper.assertTrue(inv.countItem(Items.EMERALD) == 0
                            && sl.getBlockState(kq).is(kistBlok),
                    "somebody else's chest: not hers, still standing");
            helper.assertTrue(!sl.getBlockState(k1).is(kistBlok)
                            && !sl.getBlockState(k2).is(kistBlok),
                    "her chests are gone");

            // De uitgang brengt haar weer naar buiten.
            BlockPos uit = Z7RaidPlekken.uitgang();
            // Standing on the center of the exit block makes deur return -1 and takes her out.
            p.snapTo(uit.getX() + 0.5, uit.getY(), uit.getZ() + 0.5);
            helper.assertTrue(Z7Raid.deur(sl, p) == -1, "the exit takes her out");

            // Tweede keer naar binnen: niets dubbel.
            Z7Raid.wisAlles();
            p.snapTo(poort.getX() + 0.5, poort.getY(), poort.getZ() + 0.5);
            // wisAlles runs again before this entry. The counts stay at 2 and 1 because her chests
            // were removed the first time.
            Z7Raid.deur(sl, p);
            p.snapTo(inDeur.x, inDeur.y, inDeur.z);
            helper.assertTrue(Z7Raid.deur(sl, p) == 1, "in again");
            helper.assertTrue(inv.countItem(Items.DIAMOND) == 2
                            && inv.countItem(Items.GOLD_INGOT) == 1
                            && inv.countItem(Items.EMERALD) == 0,
                    "exactly once: nothing doubled the second time");
            // leverKisten returns how many chests it handed over; it is 0 here because none of p's
            // remain.
            helper.assertTrue(Z7Raid.leverKisten(sl, p) == 0, "nothing of hers left in the tower");

            // De kist van iemand anders gaat naar zijn eigenaar, niet naar haar.
            helper.assertTrue(Z7Raid.leverKisten(sl, q) == 1
                            && q.getInventory().countItem(Items.EMERALD) == 1
                            && !sl.getBlockState(kq).is(kistBlok)
                            && Z7Raid.leverKisten(sl, q) == 0,
                    "the other chest goes to its owner, once");
            // Calling leverKisten for q twice gives 1 and then 0, and p's emerald count stays 0
            // throughout.
            helper.assertTrue(inv.countItem(Items.EMERALD) == 0,
                    "and not to her");
        } finally {
            BaasKist.CEREMONIE = oudC;
            Z7Raid.TEST_STRENG = false;
            Z7Raid.wisAlles();
            Z7RaidPlekken.testPoort = oudP;
            Z7RaidPlekken.testAnker = oudA;
        }
        helper.succeed();
    }

    // ====================================================================================
    // Clear: munten, de Keizersring, de replica, titels en de rijdier-haak
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_clear")
    public static void clear(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Z7Raid.Groep g = Z7Raid.testGroep(1);
        // The existing z7_rijdier action is kept so that finally can put it back after the
        // recording lambda replaces it.
        BiConsumer<ServerPlayer, String> oud = QuestMotor.ACTIES.get("z7_rijdier");
        // Collects each argument the recording action receives.
        List<String> gevraagd = new ArrayList<>();
        try {
            // Eerste clear: munten, de Keizersring en de replica.
            LootTabel.Resultaat eerste = Z7RaidLoot.clearKist(p, g, p.getRandom());
            // clearKist returns a Resultaat of items and coins. The first clear must give at least
            // 2800 coins plus a KEIZERSRING stack and a REPLICA stack.
            helper.assertTrue(eerste.munten() >= 2800
                            && eerste.items().stream().anyMatch(s -> s.is(Z7RaidLoot.KEIZERSRING.get()))
                            && eerste.items().stream().anyMatch(s -> s.is(Z7RaidLoot.REPLICA.get())),
                    "first clear: coins, the Keizersring, the replica");
            // clearKist also records the ring on the player, as the wijsvinger flag and a ring
            // count of at least 1.
            helper.assertTrue(Keizersringen.heeft(p, "wijsvinger") && Keizersringen.aantal(p) >= 1,
                    "the Wijsvinger ring flag");

            // Tweede clear: de ring zit niet in de tas, dus komt hij weer.
            LootTabel.Resultaat tweede = Z7RaidLoot.clearKist(p, g, p.getRandom());
            helper.assertTrue(tweede.items().stream().anyMatch(s -> s.is(Z7RaidLoot.KEIZERSRING.get())),
                    "not in the bag: the ring again");
            // The clear counter lives in the player's extra z7raid data, and two clearKist calls
            // leave it at 2.
            helper.assertTrue(Spelers.data(p).extra("z7raid").getIntOr("clears", 0) == 2,
                    "2 clears counted, no week limit");

            // De titels.
            Z7RaidLoot.titels(p, g);
            // titels with a solo group grants both stiltebreker and luidspreker.
            helper.assertTrue(Z7RaidLoot.heeftTitel(p, "stiltebreker") && Z7RaidLoot.heeftTitel(p, "luidspreker"),
                    "titles");

            // Een clear vraagt de rijdier-quest om de rol.
            QuestMotor.ACTIES.put("z7_rijdier", (s, arg) -> gevraagd.add(arg));
            // geroepen is static, so the test compares it with its value before the call instead
            // of assuming 0.
            int voor = Z7RaidHaken.geroepen;
            // klaar is expected to raise geroepen by one and to call the z7_rijdier action once,
            // with rol_tandwielspin.
            Z7RaidHaken.klaar(p);
            helper.assertTrue(Z7RaidHaken.geroepen == voor + 1
                            && gevraagd.equals(java.util.List.of("rol_tandwielspin")),
                    "the clear asks z7_rijdier:rol_tandwielspin, got " + gevraagd);

            // Een tussenbaas geeft een kleinere kist.
            LootTabel.Resultaat tussen = Z7RaidLoot.baasKist("posterwand", p, p.getRandom());
            // This is a mid-raid boss chest, looked up by the name posterwand. Only its coin floor
            // of 800 is checked, well under the clear's 2800.
            helper.assertTrue(tussen.munten() >= 800, "bosses 1-2 give a small chest");
        } finally {
            // Puts back the saved action, or removes the key when none was registered before.
            if (oud != null) QuestMotor.ACTIES.put("z7_rijdier", oud);
            else QuestMotor.ACTIES.remove("z7_rijdier");
            Z7Raid.wisAlles();
        }
        helper.succeed();
    }

    // ====================================================================================
    // De omroep: 8 toeters en het dempen
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_omroep", timeoutTicks = 300)
    public static void omroep(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 16);
        // The OMROEP boss is scaled for 2 players, the count that the one-muted check relies on.
        Omroep o = zet(sl, Z7RaidRegistry.OMROEP.get(), Vec3.atBottomCenterOf(c), 2);

        ServerPlayer a = speler(helper, Vec3.atBottomCenterOf(c).add(4, 0, 0));
        ServerPlayer b = speler(helper, Vec3.atBottomCenterOf(c).add(-4, 0, 0));
        // The filter accepts only a and b, and the same two players are passed to uitzending.
        o.testFilter = q -> q == a || q == b;

        o.uitzending(sl, java.util.List.of(a, b));
        // Eight horns and one muted player for n = 2 match Z7Schaal.mech(2) = 1 from the schaal
        // test.
        helper.assertTrue(o.toeters().size() == 8 && o.gedempt == 1,
                "8 horns, m(2) = 1 player muted, got " + o.gedempt);
        // The boss decides which of the two is muted, so the test looks it up with Z7Raid.gedempt.
        ServerPlayer stil = Z7Raid.gedempt(a) ? a : b;
        ServerPlayer ander = (stil == a) ? b : a;

        // Een andere speler zet de toeter van de gedempte speler uit.
        Z3Doel aan = o.toeters().stream().filter(d -> d.stand() == 1).findFirst().orElseThrow();
        // The horn with stand 1 is the one switched on. The other player using it sets it to 0,
        // unmutes the muted player and counts one uitgezet.
        o.doelGebruikt(aan, ander);
        helper.assertTrue(!Z7Raid.gedempt(stil) && aan.stand() == 0 && o.uitgezet == 1,
                "another player switched the horn off: hears again");

        // Solo: de speler is zelf gedempt en moet z'n eigen toeter uitzetten.
        o.testN = 1;
        // A solo rerun on the same boss: n is 1, and both the filter and the broadcast list hold
        // only a. uitgezet keeps counting from 1.
        o.testFilter = q -> q == a;
        o.uitzending(sl, java.util.List.of(a));
        Z3Doel zelf = o.toeters().stream().filter(d -> d.stand() == 1).findFirst().orElseThrow();
        helper.assertTrue(Z7Raid.gedempt(a), "solo: muted");
        // In the solo case the muted player uses his own horn, and the result is checked only 120
        // ticks later.
        o.doelGebruikt(zelf, a);
        // Houd de speler elke tick naast de toeter en onthoud hoe ver hij wegraakte.
        a.snapTo(zelf.getX() + 1, zelf.getY(), zelf.getZ());
        // A single-element array lets the tick lambda update the farthest distance seen.
        double[] ver = {0};
        helper.onEachTick(() -> {
            // The distance is measured before re-snapping, so any push away since the previous
            // tick is recorded for the failure message.
            ver[0] = Math.max(ver[0], Math.sqrt(a.distanceToSqr(zelf)));
            a.snapTo(zelf.getX() + 1, zelf.getY(), zelf.getZ());
        });
        // 120 ticks is 6 s at 20 ticks per second. The check expects stand 0 and uitgezet 2,
        // counting both switch-offs.
        helper.runAfterDelay(120, () -> {
            helper.assertTrue(zelf.stand() == 0 && o.uitgezet == 2,
                    "solo: switched off himself after 3 s next to it (stand " + zelf.stand()
                            + ", muted " + Z7Raid.gedempt(a) + ", off " + o.uitgezet
                            + ", moved to " + ver[0] + ", alive " + a.isAlive() + "/"
                            + zelf.isAlive() + "/" + o.isAlive() + ")");
            // Raid state and the boss are cleared in the delayed task, after the checks.
            Z7Raid.wisAlles();
            o.discard();
            helper.succeed();
        });
    }

    // ====================================================================================
    // WIJSNEUS: wijzen -> dode plek -> dempen -> lawaai -> schrikken
    // ====================================================================================

    @GuhTest(template = "empty", batch = BATCH + "_wijsneus", timeoutTicks = 200)
    public static void wijsneus(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 16);
        // A solo WIJSNEUS, with p six blocks along x from it; the filter accepts only p.
        Wijsneus w = zet(sl, Z7RaidRegistry.WIJSNEUS.get(), Vec3.atBottomCenterOf(c), 1);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(6, 0, 0));
        w.testFilter = q -> q == p;
        Vec3 plek = p.position();
        // wijs marks the player's current spot, and the result is checked 60 ticks later.
        w.wijs(sl, plek);

        helper.runAfterDelay(60, () -> {
            // p is snapped back onto the marked spot before the checks, so inStilte tests the
            // exact position that was pointed at.
            p.snapTo(plek.x, plek.y, plek.z);
            // Expects one pointing and one dead spot, and that spot must contain p's position.
            helper.assertTrue(w.gewezen == 1 && w.stillePlekken().size() == 1
                            && w.inStilte(p.position()),
                    "he pointed: dead terrain where the player stood");

            // 45 more ticks, 105 after wijs and within the 200-tick timeout, for standing in the
            // dead spot to hit p and mute them.
            helper.runAfterDelay(45, () -> {
                helper.assertTrue(w.doodGeraakt >= 1 && Z7Raid.gedempt(p),
                        "standing in dead terrain mutes you");

                // Lawaai: solo een enkele toeter, die de speler blaast.
                w.zetLawaai(sl);
                java.util.List<Z3Doel> toeters = w.lawaaitoeters();
                helper.assertTrue(toeters.size() == 1,
                        "solo: one noise horn");
                Z3Doel t = toeters.get(0);
                // The horn is moved one block from the marked spot before p blows it.
                t.snapTo(plek.x + 1, plek.y, plek.z);
                // Blowing the only horn completes the set: schrikken becomes 1, geschrokken is
                // true and the dead spots are cleared.
                w.blaas(sl, t, p);

                helper.assertTrue(w.schrikken == 1 && w.geschrokken() && w.stillePlekken().isEmpty(),
                        "all horns blown: he jumps, the noise cleared the dead terrain");
                Z7Raid.wisAlles();
                w.discard();
                helper.succeed();
            });
        });
    }
}

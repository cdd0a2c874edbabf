/*
 * Game tests that build a small mill in the "landdiertjes_test_tuin" template. The mill has four
 * south-facing cogs in a row, three cushions two blocks apart, a sails block and a Zandguh spot.
 * bouw() adds the mill to Molen.EXTRA, and klaar() resets it and removes it in a finally block, so
 * each test undoes its changes. tandwielPuzzel checks the click rule and that twelve shuffles can
 * each be solved. molenDraaitEnZandguhMaalt runs a whole round: shuffle, solve, seat three Blubs,
 * check the sails, get one bag of droomzand from the Zandguh, then reset.
 */
package nl.qualero.guhs.feature.molentje;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class MolentjeGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "molentje";

    /**
     * Pairs the mill positions with the level they live in, so tests and klaar() pass one value
     * around.
     */
    record Opstelling(Molen.Plekken p, ServerLevel level) {
    }

    /**
     * Relative layout: cogs at x 1 to 4 (y 2, z 1), cushions at x 1, 3 and 5 (y 1, z 4), sails at
     * (6,3,1), Zandguh at the bottom centre of (7,1,3). Each position goes through absolutePos,
     * because Molen.van receives world coordinates.
     */
    private static Opstelling bouw(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<BlockPos> tandwielen = new ArrayList<>();
        List<BlockPos> kussentjes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            BlockPos rel = new BlockPos(1 + i, 2, 1);
            helper.setBlock(rel, MolentjeFeature.TANDWIEL.get().defaultBlockState()
                    .setValue(MolenBlokken.Tandwiel.FACING, Direction.SOUTH));
            tandwielen.add(helper.absolutePos(rel));
        }
        for (int i = 0; i < 3; i++) {
            BlockPos rel = new BlockPos(1 + 2 * i, 1, 4);
            helper.setBlock(rel, MolentjeFeature.KUSSENTJE.get().defaultBlockState());
            kussentjes.add(helper.absolutePos(rel));
        }
        BlockPos wieken = new BlockPos(6, 3, 1);
        helper.setBlock(wieken, MolentjeFeature.WIEKEN.get().defaultBlockState());
        Molen.Plekken p = Molen.van(tandwielen, kussentjes, helper.absolutePos(wieken),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(7, 1, 3))));
        // Molen.EXTRA is shared static state, so the mill must leave it again in klaar(), or it
        // would stay behind after the test.
        Molen.EXTRA.add(p);
        return new Opstelling(p, level);
    }

    private static void klaar(Opstelling o) {
        // Reset runs before removal, while the mill is still in EXTRA.
        Molen.reset(o.level(), o.p());
        Molen.EXTRA.remove(o.p());
    }

    /** Alle tandwielen los draaien; geeft het aantal kliks terug. */
    private static int los(ServerLevel level, Molen.Plekken p) {
        int kliks = 0;
        for (int i = 0; i < p.tandwielen().size(); i++) {
            // Clicks cog i until its stand is 0 and counts every click. A click also turns cog
            // i+1, so working left to right never disturbs a cog already solved. The loop ends
            // only because repeated clicks bring a stand back to 0.
            while (Molen.standen(level, p)[i] != 0) {
                Molen.klik(level, p, i);
                kliks++;
            }
        }
        return kliks;
    }

    private static BlubGuhEntity blubOp(Opstelling o, int i) {
        // The Blub is centred on cushion i before finalizeSpawn and addFreshEntity. It is then
        // linked to that cushion through Molen.stuur.
        BlubGuhEntity b = BlubFeature.BLUBGUH.get().create(o.level(), EntitySpawnReason.EVENT);
        BlockPos k = o.p().kussentjes().get(i);
        b.snapTo(k.getX() + 0.5, k.getY() + 0.25, k.getZ() + 0.5, 0, 0);
        b.finalizeSpawn(o.level(), o.level().getCurrentDifficultyAt(k), EntitySpawnReason.EVENT, null);
        o.level().addFreshEntity(b);
        Molen.stuur(b, i);
        return b;
    }

    /**
     * Klikken draait het tandwiel en z'n buurman, en elke opgeschudde molen is oplosbaar.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void tandwielPuzzel(GameTestHelper helper) {
        Opstelling o = bouw(helper);
        try {
            // A fresh build has every stand at 0, so a click on cog 1 turns cogs 1 and 2, giving
            // [0, 1, 1, 0].
            Molen.klik(o.level(), o.p(), 1);
            var s = Molen.standen(o.level(), o.p());
            helper.assertTrue(s[0] == 0 && s[1] == 1 && s[2] == 1 && s[3] == 0,
                    "a click turns its cog and the next: " + Arrays.toString(s));
            // Cog 3 has no right neighbour, so only its own stand changes, from 0 to 1.
            Molen.klik(o.level(), o.p(), 3);
            helper.assertTrue(Molen.standen(o.level(), o.p())[3] == 1, "the last cog turns only itself");
            // En elke opgeschudde molen is oplosbaar (twaalf keer).
            for (int keer = 0; keer < 12; keer++) {
                Molen.schud(o.level(), o.p());
                helper.assertFalse(Molen.opgelost(o.level(), o.p()), "shuffled is never solved");
                int kliks = los(o.level(), o.p());
                helper.assertTrue(Molen.opgelost(o.level(), o.p()) && kliks > 0, "a shuffled puzzle can be solved");
            }
        } finally {
            // Runs even when an assertion throws, so the mill is reset and taken out of EXTRA
            // after a failed test too.
            klaar(o);
        }
        helper.succeed();
    }

    /**
     * De hele molen: opgeschud, alle tandwielen los, drie Blubs erop, en de wieken draaien.
     * De Zandguh praat: een zak droomzand, maar een keer. Na een reset staat de molen stil.
     */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 200)
    public static void molenDraaitEnZandguhMaalt(GameTestHelper helper) {
        Opstelling o = bouw(helper);
        var level = o.level();
        var p = o.p();
        try {
            Molen.stap(level, p);
            Molen.schud(level, p);
            helper.assertFalse(Molen.opgelost(level, p), "the mill starts shuffled");

            blubOp(o, 0);
            blubOp(o, 1);
            // The cogs are solved with two Blubs seated, so the next check differs from the
            // working mill only in the Blub count.
            los(level, p);
            Molen.stap(level, p);
            helper.assertFalse(Molen.loopt(level, p), "two Blubs are not enough");
            blubOp(o, 2);
            Molen.stap(level, p);
            // Two conditions together: three Blubs and all cogs solved.
            helper.assertTrue(Molen.loopt(level, p), "three Blubs and every cog up: the sails turn");
            helper.assertTrue(level.getBlockState(p.wieken()).getValue(MolenBlokken.Wieken.DRAAIT),
                    "the sails' block turns too");

            // De Zandguh praat bij de wieken en geeft een zak droomzand. Precies een keer.
            var sp = GuhMockPlayer.of(helper);
            // Survival mode, an empty inventory and reset dream progress make the droomzand count
            // start from 0 and the DROOMZAND piece start missing.
            sp.setGameMode(GameType.SURVIVAL);
            sp.getInventory().clearContent();
            DroomVoortgang.reset(sp);
            var zandguh = DroomNpc.spawn(level, p.zandguh(), 0f, GuhNpcEntity.Kind.ZANDGUH);
            helper.assertTrue(Molen.praatZandguh(sp, zandguh), "the Zandguh talks at the mill");
            int zand = sp.getInventory().countItem(DroomblokkenFeature.DROOMZAND.get());
            // One bag counts as 9 droomzand.
            helper.assertTrue(zand == 9, "a bag of 9 droomzand, got " + zand);
            helper.assertTrue(DroomVoortgang.heeft(sp, DroomVoortgang.Stukje.DROOMZAND), "Snoes' piece: the droomzand");
            // A second talk must not add a second bag; the count stays at 9.
            Molen.praatZandguh(sp, zandguh);
            helper.assertTrue(sp.getInventory().countItem(DroomblokkenFeature.DROOMZAND.get()) == 9,
                    "only one bag per run");
            zandguh.discard();

            // Na de run: de molen staat stil, de Blubs zijn eraf en de tandwielen opgeschud.
            Molen.reset(level, p);
            helper.assertFalse(Molen.loopt(level, p), "after the run the sails stop");
            helper.assertTrue(Molen.blubsVan(level, p).isEmpty(), "and the Blubs hop off");
            helper.assertFalse(Molen.opgelost(level, p), "and the cogs are shuffled again");
        } finally {
            klaar(o);
        }
        helper.succeed();
    }
}

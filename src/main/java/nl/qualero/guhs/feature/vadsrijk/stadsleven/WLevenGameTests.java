/*
 * Game tests for town life that build a test town, force it on, and run each check inside the wait
 * callback between StadslevenGameTests.begin and einde. The checks cover the mouse and blob caps
 * per town, how far a pet walks behind its guh, and how many guhs crowd a narrow pier. einde sits
 * in a finally, so teardown still runs when an assertion throws. The tests write the statics
 * Steden.testStad and StadsLeven.GROEPEN, which carry the town and group state the spawner reads.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhTest;

public class WLevenGameTests {

    /** Een teststad met de volle muizenfactor, zoals Kandijkom. */
    private static final Steden.Stad KANDIJ =
            new Steden.Stad("test_kandij", 2, Set.of(), true, 1.0);

    /**
     * Each pass plans once for a single VOL viewer standing at waar, with waar as the only point,
     * then ticks all groups ten times. So 40 passes give 40 plans and 400 group ticks.
     */
    private static void draai(ServerLevel sl, BlockPos o, Steden.Stad stad, Vec3 waar, int passes) {
        for (int i = 0; i < passes; i++) {
            StadsLeven.plan(sl, List.of(
                    new StadsLeven.Kijker(waar, stad, StadsLeven.Niveau.VOL)), List.of(waar));
            for (int t = 0; t < 10; t++) StadsLeven.tickGroepen(sl);
        }
    }

    /** Muizen per stad: ~6 in Kandijkom, ~2 in de andere steden,
     *  en blobs blijven op 3. */
    @GuhTest(template = "empty", batch = "vadsrijk_wleven_muizen", timeoutTicks = 2000)
    public static void muizenFactor(GameTestHelper helper) {
        // These compare the mouse factor with exact double equality: 1.0 for Kandijkom and 0.3 for
        // each of the seven other towns.
        helper.assertTrue(Steden.van("kandijkom").muizen() == 1.0, "Kandijkom keeps its mice");
        for (String id : new String[]{"knuffelkamp", "zwamzoet", "haven", "honingtak",
                "lampionhaven", "hoogvads", "saffraanpoort"}) {
            helper.assertTrue(Steden.van(id).muizen() == 0.3, id + ": mice at 30%");
        }

        Steden.Stad kamp = Steden.van("knuffelkamp");
        Steden.Stad kandij = Steden.van("kandijkom");
        StadsLeven.Niveau vol = StadsLeven.Niveau.VOL;
        helper.assertTrue(Beestjes.blobMax(kamp, vol) == 3 && Beestjes.blobMax(kandij, vol) == 3,
                "the blobs stay at 3");
        // With the full VOL level, Knuffelkamp's 0.3 factor must give a cap of 2 mice against
        // Kandijkom's 6. Blobs stay at 3 in both towns, and the UIT level allows none of either.
        helper.assertTrue(Beestjes.muisMax(kamp, vol) == 2,
                "Knuffelkamp: 2 mice (was ~6): " + Beestjes.muisMax(kamp, vol));
        helper.assertTrue(Beestjes.muisMax(kandij, vol) == 6,
                "Kandijkom: 6 mice as before: " + Beestjes.muisMax(kandij, vol));
        helper.assertTrue(Beestjes.muisMax(kamp, StadsLeven.Niveau.UIT) == 0
                && Beestjes.blobMax(kamp, StadsLeven.Niveau.UIT) == 0, "UIT: none");

        ServerLevel sl = helper.getLevel();
        BlockPos o = StadslevenGameTests.bouwStad(helper);
        StadslevenGameTests.forceer(helper, o, true);

        StadslevenGameTests.wacht(helper, o, 0, () -> {
            StadslevenGameTests.begin(helper, o);
            Vec3 midden = Vec3.atBottomCenterOf(o.offset(14, 1, 14));
            try {
                // Runs the spawn loop for the default test town and then for KANDIJ, which has
                // factor 1.0. allesWeg clears first so counts from the previous town do not add
                // up, and testStad is set so spawning uses this town.
                for (Steden.Stad stad : new Steden.Stad[]{StadslevenGameTests.testStad(), KANDIJ}) {
                    StadsLeven.allesWeg();
                    Steden.testStad = stad;
                    draai(sl, o, stad, midden, 40);
                    // Index 0 holds the mouse count and index 1 the blob count. Both must stay at
                    // or under their caps, with at least one mouse present.
                    int[] mb = StadsLeven.diertjes(stad);
                    helper.assertTrue(mb[0] <= Beestjes.muisMax(stad, vol),
                            stad.id() + ": mice over the cap: " + mb[0]);
                    helper.assertTrue(mb[1] <= Beestjes.blobMax(stad, vol),
                            stad.id() + ": blobs over the cap: " + mb[1]);
                    helper.assertTrue(mb[0] >= 1, stad.id() + ": still some mice: " + mb[0]);
                    if (stad == KANDIJ) {
                        // Only the full-factor town must reach 3 or more mice, which tells its
                        // higher cap apart from the capped towns.
                        helper.assertTrue(mb[0] >= 3, "Kandijkom-like town: lots of mice: " + mb[0]);
                    }
                }
            } finally {
                StadslevenGameTests.einde(helper, o);
            }
            helper.succeed();
        });
    }

    /** Het huisdier loopt ongeveer 2 blokken achter zijn guh, nooit verder
     *  dan de lijn en nooit tegen hem aan. */
    @GuhTest(template = "empty", batch = "vadsrijk_wleven_huisdier", timeoutTicks = 2000)
    public static void huisdierAfstand(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = StadslevenGameTests.bouwStad(helper);
        StadslevenGameTests.forceer(helper, o, true);

        StadslevenGameTests.wacht(helper, o, 0, () -> {
            StadslevenGameTests.begin(helper, o);
            Straat.Wandelaar w = null;
            try {
                // maak can return null, so it is retried up to 20 times before the walker is
                // required to exist.
                for (int i = 0; i < 20 && w == null; i++) {
                    w = Straat.Wandelaar.maak(sl, StadslevenGameTests.testStad(),
                            Vec3.atBottomCenterOf(o.offset(14, 1, 14)), sl.getRandom());
                }
                helper.assertTrue(w != null, "a walker with a pet");
                double start = w.guh.position().distanceTo(w.dier.position());
                helper.assertTrue(start > 1.9, "the pet starts about 2 blocks from its guh: " + start);

                double max = 0, min = 99;
                int lopend = 0;
                for (int t = 0; t < 400; t++) {
                    w.tick(sl);
                    // Horizontal distance only; Y is left out, so a height step between guh and
                    // pet does not count as distance.
                    double d = Math.sqrt(Math.pow(w.guh.getX() - w.dier.getX(), 2)
                            + Math.pow(w.guh.getZ() - w.dier.getZ(), 2));
                    max = Math.max(max, d);
                    // The closest approach is only recorded while the guh is moving, since the pet
                    // may close in while both stand still.
                    if (w.loper.beweegt()) {
                        lopend++;
                        min = Math.min(min, d);
                    }
                }
                helper.assertTrue(lopend > 20, "the guh walked: " + lopend + " ticks");
                // The largest gap must lie between 1.9 and 2.5 blocks, and the closest gap while
                // walking must be at least 0.8.
                helper.assertTrue(max <= 2.5, "never further than the leash: " + max);
                helper.assertTrue(max >= 1.9, "about 2 blocks behind while walking: " + max);
                helper.assertTrue(min >= 0.8, "the pet never bumps into its guh while it walks: " + min);
                // Removes the walker and its pet before einde runs.
                w.weg();
            } finally {
                StadslevenGameTests.einde(helper, o);
            }
            helper.succeed();
        });
    }

    /** Op een smalle steiger staan maar een paar guhs, terwijl de stad
     *  verder levendig blijft. */
    @GuhTest(template = "empty", batch = "vadsrijk_wleven_steiger", timeoutTicks = 2000)
    public static void smalleSteiger(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = StadslevenGameTests.bouwStad(helper);
        // Water met een smalle planken pier, naast het grasveld.
        for (int x = 15; x < 28; x++) {
            for (int z = 10; z < 28; z++) {
                // The pier is the three rows z 19 to 21 across x 15 to 27. The rest of that area
                // is open water with water below it, and air from y 1 to 7 clears whatever the
                // town build put there.
                boolean pier = z >= 19 && z <= 21;
                sl.setBlock(o.offset(x, 0, z),
                        pier ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
                sl.setBlock(o.offset(x, -1, z), Blocks.WATER.defaultBlockState(), 2);
                for (int y = 1; y < 8; y++) sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        StadslevenGameTests.forceer(helper, o, true);

        StadslevenGameTests.wacht(helper, o, 0, () -> {
            StadslevenGameTests.begin(helper, o);
            try {
                // (22,1,20) lies in the middle of the pier strip, while (7,1,14) is on the lawn
                // outside the water area.
                helper.assertTrue(Plekken.smal(sl, o.offset(22, 1, 20)), "the middle of the pier is narrow");
                helper.assertTrue(!Plekken.smal(sl, o.offset(7, 1, 14)), "the lawn is not narrow");

                // The viewer stands at the far end of the pier, so planning happens right where
                // guhs could crowd onto it.
                Vec3 eind = Vec3.atBottomCenterOf(o.offset(26, 1, 20));
                draai(sl, o, StadslevenGameTests.testStad(), eind, 40);

                // Hoeveel guhs staan er nu op de pier?
                AABB pier1 = new AABB(o.getX() + 15, o.getY(), o.getZ() + 19,
                        o.getX() + 28, o.getY() + 4, o.getZ() + 22);
                int op = 0, totaal = 0;
                // Counts every member of every planned group. The town must have more than 4 guhs
                // but at most 5 of them on the pier.
                for (Groep g : StadsLeven.GROEPEN.values()) {
                    for (Entity e : g.leden) {
                        totaal++;
                        if (pier1.contains(e.position())) op++;
                    }
                }
                helper.assertTrue(totaal > 4, "the town is still lively: " + totaal);
                helper.assertTrue(op <= 5, "only a few on the pier: " + op + " of " + totaal);
            } finally {
                StadslevenGameTests.einde(helper, o);
            }
            helper.succeed();
        });
    }
}

/*
 * Game tests for the animal core and the park stamp. Each world test spawns a SafariDier as a male
 * lion with a home and a radius. It then moves the lion away or drops it in water and polls with
 * succeedWhen until the condition holds or the tick timeout fails the test. The zones test reads
 * ParkData directly and needs no entity.
 */
package nl.qualero.guhs.feature.safari;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhTest;

/** Toetsen voor de dierenpark-kern. */
public class SafariGameTests {
    private static final String BATCH = "safari";
    private static final String VLOER = "px_test_16";

    /**
     * spawn takes a position relative to the test structure, but zet gets the home converted to
     * absolute coordinates, so both point at the same block.
     */
    private static SafariDier dier(GameTestHelper h, BlockPos thuisRel, int straal) {
        SafariDier d = h.spawn(SafariFeature.DIER.get(), thuisRel);
        d.zet("leeuw", "man", h.absolutePos(thuisRel), straal, -1, -1, 0);
        return d;
    }

    // --- Een ver weggeslingerd dier komt toch weer thuis ---
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 60)
    public static void ontsnaptNooit(GameTestHelper h) {
        // The home is (1,1,8) relative; the lion is moved 13 east and 6 up to (14,7,8) and given a
        // push of 0.8 east and 0.6 up, so it lands further away still.
        BlockPos thuis = new BlockPos(1, 1, 8);
        SafariDier d = dier(h, thuis, 2);
        BlockPos ver = h.absolutePos(thuis.offset(13, 6, 0));
        d.teleportTo(ver.getX() + 0.5, ver.getY(), ver.getZ() + 0.5);
        d.setDeltaMovement(new Vec3(0.8, 0.6, 0));
        h.succeedWhen(() -> {
            Vec3 t = Vec3.atBottomCenterOf(h.absolutePos(thuis));
            // Only the horizontal distance counts, so a lion standing home at a different height
            // still passes.
            double afstand = Math.hypot(d.getX() - t.x, d.getZ() - t.z);
            // The lion must not be removed, so despawning and respawning it elsewhere does not
            // count as coming home.
            h.assertTrue(!d.isRemoved() && afstand <= 3.0,
                    "the lion is back home (" + String.format("%.1f", afstand) + " blocks away)");
        });
    }

    // --- Een dier buiten zijn straal loopt zelf terug ---
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void looptTerug(GameTestHelper h) {
        BlockPos thuis = new BlockPos(3, 1, 8);
        SafariDier d = dier(h, thuis, 3);
        // With radius 3 around x 3, x 11 is 8 blocks out, well beyond the radius; the test passes
        // once it is within 5 blocks, within 200 ticks.
        BlockPos weg = h.absolutePos(new BlockPos(11, 1, 8));
        d.teleportTo(weg.getX() + 0.5, weg.getY(), weg.getZ() + 0.5);
        h.succeedWhen(() -> {
            Vec3 t = Vec3.atBottomCenterOf(h.absolutePos(thuis));
            double afstand = Math.hypot(d.getX() - t.x, d.getZ() - t.z);
            h.assertTrue(afstand <= 5.0,
                    "the lion walked back (" + String.format("%.1f", afstand) + ")");
        });
    }

    // --- Een dier in diep water zwemt er zelf uit ---
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 260)
    public static void uitHetDiepe(GameTestHelper h) {
        // Bassin van twee diep met een stenen rand.
        for (int x = 8; x <= 13; x++)
            for (int z = 5; z <= 11; z++) {
                // Border blocks at x 8 or 13 and z 5 or 11 become stone; the inner x 9..12, z
                // 6..10 become water at y 1 and 2.
                boolean rand = x == 8 || x == 13 || z == 5 || z == 11;
                for (int y = 1; y <= 2; y++)
                    h.setBlock(new BlockPos(x, y, z),
                            rand ? Blocks.STONE.defaultBlockState() : Blocks.WATER.defaultBlockState());
            }
        BlockPos thuis = new BlockPos(4, 1, 8);
        // Radius 7 around x 4 puts the drop point at x 10 six blocks out, inside the radius, so
        // leaving the water is not just a walk home.
        SafariDier d = dier(h, thuis, 7);
        BlockPos in = h.absolutePos(new BlockPos(10, 1, 8));
        d.teleportTo(in.getX() + 0.5, in.getY(), in.getZ() + 0.5);
        // After five ticks the lion must be in water, so the test fails if the drop missed the
        // pool.
        h.runAfterDelay(5L, () -> h.assertTrue(d.isInWater(), "the lion starts in the pool"));
        h.succeedWhen(() -> {
            BlockPos p = d.blockPosition();
            // The depth is the greater of the depth at the feet and the depth one block up, plus
            // one while in water.
            int diep = Math.max(SafariDier.waterDiepte(d.level(), p),
                    SafariDier.waterDiepte(d.level(), p.above()) + (d.isInWater() ? 1 : 0));
            // The test passes once the lion is out of the water, or only in water less than two
            // deep.
            h.assertTrue(!d.isRemoved() && (!d.isInWater() || diep < 2), "the lion is out of the deep water");
        });
    }

    // --- De parkstempel klopt: zones, biomen, plekken en soorten ---
    @GuhTest(template = "empty", batch = BATCH)
    public static void zones(GameTestHelper h) {
        ParkData d = ParkData.get();
        BlockPos in = d.ingang;
        h.assertTrue(d.zone(in.getX(), in.getZ()) >= 0, "the entrance lies inside the park");
        // Corner (2,2) of the stamp must be decor, while (-50,900) lies outside the stamp
        // altogether.
        h.assertTrue(d.zone(2, 2) < 0, "the corner of the stamped area is decor");
        h.assertTrue(d.zone(-50, 900) < 0, "outside the stamped area is no park");
        // Both decor and outside points must still yield a biome zone of 0 or more.
        h.assertTrue(d.biomeZone(2, 2) >= 0 && d.biomeZone(-50, 900) >= 0,
                "the decor takes the biome of the nearest zone");
        h.assertTrue(!d.plekken.isEmpty() && !d.soorten.isEmpty(), "there are homes and species");
        h.succeed();
    }
}

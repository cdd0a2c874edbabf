/*
 * Game tests for the second set of rides: bumper-car collisions and staying inside the floor,
 * anchor points turning the same way as anchor blocks, the bumper floor turning with its facing, a
 * full ghost-house ride stepped by hand, and the fixed ghost-house track layout. Each test builds
 * its own blocks and entities inside the shared test room and only calls succeed once every
 * assertion has held.
 */
package nl.qualero.guhs.feature.kermisritten2;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;

/** De entiteiten van de nieuwe ritten. */
public class Ritten2GameTests {

    /**
     * Batch name shared by every test here, so they run as one group.
     */
    private static final String BATCH = "kermisritten2";
    /**
     * Structure template each test is placed in.
     */
    private static final String KAMER = "vadskracht_test_kamer";

    /** Een botsauto op het vloertje. */
    private static BotsguhEntity auto(GameTestHelper helper, AABB baan, double x, double z) {
        ServerLevel level = helper.getLevel();
        BotsguhEntity a = Ritten2Feature.BOTSGUH.get().create(level, EntitySpawnReason.TRIGGERED);
        a.setPos(x, baan.minY, z);
        a.zetBaan(BlockPos.containing(baan.getCenter()), baan, baan.getCenter(), 0);
        level.addFreshEntity(a);
        return a;
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void botsTelt(GameTestHelper helper) {
        // The floor is a 40 by 40 box around this point, 5 blocks high, so neither car can reach a
        // wall during the test.
        BlockPos o = helper.absolutePos(new BlockPos(5, 1, 5));
        AABB baan = new AABB(o.getX() - 20, o.getY(), o.getZ() - 20,
                o.getX() + 20, o.getY() + 5, o.getZ() + 20);
        BotsguhEntity a = auto(helper, baan, o.getX(), o.getZ());
        // The second car starts 1.2 blocks east of the first, so the two are close enough to
        // collide without any movement first.
        BotsguhEntity b = auto(helper, baan, o.getX() + 1.2, o.getZ());
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // A rider on car a makes it the driven car, and the bump counter is checked on that car.
        p.startRiding(a, true, true);
        // een zacht duwtje is geen botsing
        a.zetVaart(new Vec3(0.02, 0, 0));
        BotsguhEntity.bots(a, b);
        helper.assertTrue(a.botsingen() == 0, "a nudge is no bump");
        // een harde klap wel
        a.setPos(o.getX(), a.getY(), o.getZ());
        b.setPos(o.getX() + 1.2, b.getY(), o.getZ());
        a.zetVaart(new Vec3(0.30, 0, 0));
        b.zetVaart(Vec3.ZERO);
        helper.assertTrue(BotsguhEntity.bots(a, b), "a hard hit is a bump");
        helper.assertTrue(a.botsingen() == 1, "the driver counts it");
        // de snelheid ging naar de ander
        helper.assertTrue(b.vaart().x > 0.25 && a.vaart().x < 0.05, "the speed went to the other car");
        // After the bump the cars must be at least 1.7 apart on x, with a small allowance for
        // rounding.
        helper.assertTrue(b.getX() - a.getX() >= 1.7 - 1.0e-6, "pushed apart");
        p.stopRiding();
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void muurHoudt(GameTestHelper helper) {
        BlockPos o = helper.absolutePos(new BlockPos(5, 1, 5));
        // A small 6 by 6 floor, so 400 steps of driving are sure to reach the walls.
        AABB baan = new AABB(o.getX() - 3, o.getY(), o.getZ() - 3,
                o.getX() + 3, o.getY() + 5, o.getZ() + 3);
        BotsguhEntity a = auto(helper, baan, o.getX(), o.getZ());
        for (int i = 0; i < 400; i++) {
            // The second argument is 1.0 on every 50th step and 0.2 otherwise. Position is checked
            // after each step, so any step that leaves the floor fails at once.
            a.rijd(1.0F, i % 50 == 0 ? 1.0F : 0.2F, 0.3);
            helper.assertTrue(a.getX() >= baan.minX && a.getX() <= baan.maxX
                    && a.getZ() >= baan.minZ && a.getZ() <= baan.maxZ, "stays on the floor");
        }
        // de bonnen
        helper.assertTrue(BotsguhEntity.bonnenVoor(4) == 0
                && BotsguhEntity.bonnenVoor(5) == 1
                && BotsguhEntity.bonnenVoor(15) == 2, "bump prizes");
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void draaitMee(GameTestHelper helper) {
        BlockPos a = new BlockPos(100, 64, -40);
        // het punt en het blok draaien op dezelfde manier mee
        for (Rotation r : Rotation.values()) {
            helper.assertTrue(BlockPos.containing(Anker.punt(a, r, 7, 1, -3))
                    .equals(Anker.blok(a, r, 7, 1, -3)), "block and point agree at " + r);
        }
        // Turning a design that faces east so it faces north is one quarter turn counterclockwise.
        helper.assertTrue(Anker.draai(Direction.EAST, Direction.NORTH) == Rotation.COUNTERCLOCKWISE_90,
                "east to north is a quarter turn back");
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void baanDraait(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        // de baan kijkt naar het noorden
        helper.setBlock(pos, Ritten2Feature.BOTSBAAN.get().defaultBlockState()
                .setValue(AnkerBlock.FACING, Direction.NORTH));
        // The block entity is fetched again after each setBlock, because the new state gets a
        // fresh block entity.
        AABB noord = helper.getBlockEntity(pos, BotsbaanBlockEntity.class).binnen();
        helper.assertTrue(noord.getXsize() == 23.0
                && noord.getZsize() == 16.0, "the floor is 23 by 16: " + noord);
        // en naar het oosten
        helper.setBlock(pos, Ritten2Feature.BOTSBAAN.get().defaultBlockState()
                .setValue(AnkerBlock.FACING, Direction.EAST));
        AABB oost = helper.getBlockEntity(pos, BotsbaanBlockEntity.class).binnen();
        // Facing east swaps the two sizes: 23 by 16 facing north becomes 16 by 23.
        helper.assertTrue(oost.getXsize() == 16.0
                && oost.getZsize() == 23.0, "and turns with its anchor: " + oost);
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void heleRit(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, Ritten2Feature.SPOOKHUIS.get().defaultBlockState()
                .setValue(AnkerBlock.FACING, Direction.EAST));
        SpookhuisBlockEntity huis = helper.getBlockEntity(pos, SpookhuisBlockEntity.class);
        SpookkarEntity kar = Ritten2Feature.SPOOKKAR.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // true puts the cart on the station in the WACHT state at distance 0.
        kar.zetSpoor(huis, true);
        helper.getLevel().addFreshEntity(kar);

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // The inventory is cleared first, so the count of exactly one kermisbon can only come from
        // this ride.
        p.getInventory().clearContent();
        p.startRiding(kar, true, true);

        // stap voor stap tot hij op de terugweg is
        boolean onderweg = false;
        // The cap of 5000 steps stops the test from looping forever if the cart never reaches
        // TERUG. The cart waits 50 steps before departing and then covers 0.15 blocks per step.
        for (int i = 0; i < 5000 && kar.staat() != SpookkarEntity.TERUG; i++) {
            kar.stap(huis);
            // Records whether the cart was ever in the RIJDT state. Without a rider it would go
            // straight to TERUG, and this flag makes that case fail.
            onderweg |= kar.opWeg();
        }
        helper.assertTrue(onderweg && kar.staat() == SpookkarEntity.TERUG,
                "the ride ends: state " + kar.staat());
        helper.assertTrue(p.getVehicle() == null, "out at the end");
        helper.assertTrue(p.getInventory().countItem(ModItems.KERMISBON.get()) == 1, "with a kermisbon");
        // en terug naar het station
        for (int i = 0; i < 400 && kar.staat() != SpookkarEntity.WACHT; i++) {
            kar.stap(huis);
        }
        // A cart back at the station has its distance reset to exactly 0.
        helper.assertTrue(kar.staat() == SpookkarEntity.WACHT && kar.afstand() == 0, "back at the station");
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void spoorVrij(GameTestHelper helper) {
        // Walks each side of the closed track, including the last corner back to the first, and
        // visits every block on it.
        int[][] s = SpookhuisBlockEntity.SPOOR;
        Set<Long> gezien = new HashSet<>();
        for (int i = 0; i < s.length; i++) {
            int[] a = s[i];
            int[] b = s[(i + 1) % s.length];
            helper.assertTrue(a[0] == b[0] || a[1] == b[1], "straight stretches");
            // A side's length in blocks. Since each side is straight, one of the two terms is 0.
            int n = Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
            // k runs to n-1, so a side's end block is visited as the next side's start. That way
            // each corner is counted once and the duplicate check only catches real crossings.
            for (int k = 0; k < n; k++) {
                int x = a[0] + Integer.signum(b[0] - a[0]) * k;
                int z = a[1] + Integer.signum(b[1] - a[1]) * k;
                // x*1000+z gives a distinct key for each block at the small coordinates this track
                // uses.
                helper.assertTrue(gezien.add(x * 1000L + z), "the track crosses itself at " + x + "," + z);
                // niet door de tussenwanden
                helper.assertFalse(x == 5 && z < 19, "through the first partition at z " + z);
                helper.assertFalse(x == 10 && z > 3, "through the second partition at z " + z);
                // The tower is a circle of radius 3.3 around (3, 3) in house coordinates.
                helper.assertTrue(Math.hypot(x - 3, z - 3) > 3.3, "through the tower at " + x + "," + z);
                // door de buitenmuur alleen bij de openingen op x 17
                if (x == 0 || x == 17) {
                    // The outer walls lie at x 0 and x 17. The track may only cross at x 17,
                    // within one block of z 8 or z 14.
                    helper.assertTrue(x == 17 && (Math.abs(z - 8) <= 1 || Math.abs(z - 14) <= 1),
                            "through the wall at " + x + "," + z);
                }
            }
        }
        // elk spookje heeft een eigen regel
        for (double[] sc : SpookhuisBlockEntity.SCHRIK) {
            // The line index in column 3 must stay under 6, the number of boo lines.
            helper.assertTrue(sc[3] < 6, "a line for every ghost");
        }
        helper.succeed();
    }
}

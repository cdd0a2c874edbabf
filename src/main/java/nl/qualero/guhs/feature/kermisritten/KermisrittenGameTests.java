/*
 * Game tests for the rides. Three of them check the pure geometry of each kind's seat path:
 * returning to rest, staying above the floor and rotating with the block's facing. Two others
 * place a real ride in a test room, one to run it with a mock player and one to check that seats
 * vanish once the block is removed. zet is the shared setup: it places the ride block at PLEK,
 * keeps the surrounding chunks loaded and returns the block entity. The timed tests chain steps in
 * a tick sequence, so each step sees the state the previous one left.
 */
package nl.qualero.guhs.feature.kermisritten;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;

public class KermisrittenGameTests {

    private static final String BATCH = "kermisritten";
    private static final String KAMER = "vadskracht_test_kamer";
    /**
     * Position relative to the test structure; absolutePos maps it to world coordinates.
     */
    private static final BlockPos PLEK = new BlockPos(4, 2, 4);

    private static KermisritBlockEntity zet(GameTestHelper helper, KermisritSoort soort, Direction facing) {
        helper.setBlock(PLEK, KermisrittenFeature.blok(soort).defaultBlockState()
                .setValue(KermisritBlock.FACING, facing));
        // houd de chunks rond de rit geladen
        BlockPos abs = helper.absolutePos(PLEK);
        // Forces a 5 by 5 square of chunks centred on the ride's chunk; shifting by 4 turns a
        // block coordinate into a chunk coordinate, so block x 70 lies in chunk 4 and chunks 2 to
        // 6 are forced, keeping seats away from the block in loaded chunks.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                helper.getLevel().setChunkForced((abs.getX() >> 4) + dx, (abs.getZ() >> 4) + dz, true);
            }
        }
        // The cast assumes that placing the ride block created its block entity at that position.
        return (KermisritBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(PLEK));
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void ritEindigtInRustStand(GameTestHelper helper) {
        // een rit moet precies op z'n plek stoppen
        for (KermisritSoort soort : KermisritSoort.values()) {
            // The seat position at t = 0 and at t = duur must match within 1e-6; because hoek
            // returns a whole number of turns at duur, this checks that plek maps full turns back
            // onto the start. The sample at 0.37 of duur lies mid-ride and must have moved more
            // than 0.01.
            for (int i = 0; i < soort.stoelen; i++) {
                Vec3 begin = soort.plek(i, 0);
                Vec3 eind = soort.plek(i, soort.profiel.duur());
                Vec3 midden = soort.plek(i, soort.profiel.duur() * 0.37);

                helper.assertTrue(begin.distanceTo(eind) < 1.0e-6,
                        soort.id + " seat " + i + " ends at rest");
                helper.assertTrue(begin.distanceTo(midden) > 0.01,
                        soort.id + " seat " + i + " moves");
            }
            // en hij draait eerst op en dan op volle snelheid
            helper.assertTrue(soort.profiel.hoek(1) < soort.profiel.hoek(2)
                    && soort.profiel.vaartNu(soort.profiel.duur() / 2.0) == 1.0, soort.id + " speeds up");
        }
        // The speed check holds because vaartNu caps at 1.0. With duur 400 and aanloop 100, t =
        // 200 gives min(2, 2), which is capped to 1.0; this needs aanloop to be at most half of
        // duur.
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void stoelenBlijvenBovenDeVloer(GameTestHelper helper) {
        // de Booster gaat hoog, maar nergens door de bodem.
        double top = 0;
        for (KermisritSoort soort : KermisritSoort.values()) {
            for (int i = 0; i < soort.stoelen; i++) {
                // Positions are checked only every 7th tick, from t = 0 up to just before duur.
                for (int t = 0; t < soort.profiel.duur(); t += 7) {
                    double y = soort.plek(i, t).y;
                    helper.assertTrue(y >= 1.0, soort.id + " seat " + i + " stays above the floor: " + y);
                    // top keeps the highest sampled Booster height, which must exceed 55
                    // afterwards.
                    if (soort == KermisritSoort.BOOSTER) top = Math.max(top, y);
                }
            }
        }
        helper.assertTrue(top > 55, "the Booster goes high: " + top);
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void draaitMetFacing(GameTestHelper helper) {
        // het ontwerp kijkt naar het zuiden.
        Vec3 v = new Vec3(1, 2, 5);
        // These cases fix the rotation about the vertical axis with y unchanged: east maps (x, z)
        // to (z, -x), west to (-z, x) and north to (-x, -z), so (1, 2, 5) becomes (5, 2, -1), (-5,
        // 2, 1) and (-1, 2, -5).
        helper.assertTrue(KermisritSoort.draai(v, Direction.SOUTH).equals(v), "south is the design");
        helper.assertTrue(KermisritSoort.draai(v, Direction.EAST).equals(new Vec3(5, 2, -1)), "east");
        helper.assertTrue(KermisritSoort.draai(v, Direction.WEST).equals(new Vec3(-5, 2, 1)), "west");
        helper.assertTrue(KermisritSoort.draai(v, Direction.NORTH).equals(new Vec3(-1, 2, -5)), "north");

        // en de uitgang zit aan de goede kant
        KermisritBlockEntity rit = zet(helper, KermisritSoort.TWISTER, Direction.EAST);
        // With the Twister facing east, the exit must lie more than 5 blocks east of the block,
        // which ties uitstapPlek to the same rotation.
        helper.assertTrue(rit.uitstapPlek().x > rit.getBlockPos().getX() + 5, "the gate is on the east side");
        helper.succeed();
    }

    // --- met een speler ---------------------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 1200)
    public static void ritMetSpeler(GameTestHelper helper) {
        // The 1200-tick timeout must cover the 111 ticks of fixed waits plus the remainder of the
        // ride.
        KermisritBlockEntity rit = zet(helper, KermisritSoort.TWISTER, Direction.SOUTH);
        ServerLevel level = helper.getLevel();
        ServerPlayer speler = helper.makeMockServerPlayerInLevel();
        speler.setGameMode(GameType.SURVIVAL);
        // Puts the survival-mode mock player on top of the ride block, centred on it.
        speler.teleportTo(level, rit.getBlockPos().getX() + 0.5, rit.getBlockPos().getY() + 1,
                rit.getBlockPos().getZ() + 0.5, Set.of(), 0, 0, true);

        // Seats are made 10 ticks in; the next step, one tick later, expects seat -1, seat 0 and
        // seat 8 to exist, and index -1 is the post that klik uses below.
        helper.startSequence()
                .thenExecuteAfter(10, () -> rit.zorgVoorStoelen(level))
                .thenExecuteAfter(1, () -> {
                    helper.assertTrue(rit.stoel(-1) != null && rit.stoel(0) != null && rit.stoel(8) != null,
                            "seats and post were made");
                    // via de paal kom je in de eerste vrije stoel
                    rit.klik(speler, -1);
                    // Clicking the post with index -1 must seat the player in seat 0, the first
                    // free one.
                    helper.assertTrue(speler.getVehicle() == rit.stoel(0), "the post puts you in the first free seat");

                    // The ride starts from the current game time; the next step runs 100 ticks
                    // into it.
                    rit.begin(level, level.getGameTime());
                })
                .thenExecuteAfter(100, () -> {
                    helper.assertTrue(rit.rijdt(), "it rides");
                    helper.assertTrue(speler.getVehicle() == rit.stoel(0), "still sitting");
                    // The rider must be more than 0.5 from seat 0's start position, showing that
                    // the seat carries its passenger along.
                    helper.assertTrue(speler.position().distanceTo(rit.wereldPlek(0, 0)) > 0.5,
                            "the rider moved along");

                    // er tussenuit is geen optie tijdens een rit, ook niet door te sluipen
                    speler.setShiftKeyDown(true);
                    // stopRiding with sneak held fires a dismount that onMount cancels because the
                    // ride is running; sneak is released again so it cannot affect later steps.
                    speler.stopRiding();
                    speler.setShiftKeyDown(false);
                    helper.assertTrue(speler.isPassenger(), "no sneaking off halfway");

                    // A second mock player clicks seat 1 mid-ride; the following steps still
                    // require the ride to end with the first rider out at the gate.
                    rit.klik(helper.makeMockServerPlayerInLevel(), 1);
                })
                .thenWaitUntil(() -> helper.assertTrue(!rit.rijdt(), "the ride ends"))
                .thenExecute(() -> {
                    // Once rijdt turns false, the first rider must be off, within 1.5 blocks of
                    // the exit, and holding exactly one kermisbon.
                    helper.assertTrue(!speler.isPassenger(), "everybody out");
                    helper.assertTrue(speler.position().distanceTo(rit.uitstapPlek()) < 1.5,
                            "at the gate");
                    helper.assertTrue(speler.getInventory().countItem(ModItems.KERMISBON.get()) == 1, "a kermisbon");
                })
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 4000)
    public static void blokWegRuimtStoelenOp(GameTestHelper helper) {
        // zonder blok moeten de stoelen zichzelf opruimen
        KermisritBlockEntity rit = zet(helper, KermisritSoort.ZWEEFMOLEN, Direction.SOUTH);
        ServerLevel level = helper.getLevel();

        // A one-element array, because the lambdas can only capture effectively final locals, yet
        // the seat is found in one step and checked in the next.
        final KermisritStoel[] stoel = new KermisritStoel[1];
        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    rit.zorgVoorStoelen(level);
                    stoel[0] = rit.stoel(3);
                    helper.assertTrue(stoel[0] != null, "a seat");
                    // After seat 3 is stored, the ride block is replaced with air; the wait then
                    // polls until that seat removes itself, within the 4000-tick timeout.
                    helper.setBlock(PLEK, Blocks.AIR);
                })
                .thenWaitUntil(() -> helper.assertTrue(stoel[0].isRemoved(), "the seat is gone"))
                .thenSucceed();
    }
}

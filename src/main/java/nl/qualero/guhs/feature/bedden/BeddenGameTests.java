/*
 * Game tests that build sleeping places in the shared test garden and check who ends up sleeping
 * in them. The three cases are a player in a two-block Droombed, a tamed guh and Blub in the
 * five-by-two family bench, and both of them in the basket. Each test makes a mock player as owner
 * and tames its animals to it. It registers the animals' UUIDs in static test sets of
 * BedSlaapGoal, SlaapplekGoal and Dagritme. Tests that wait poll with succeedWhen and end by
 * removing those UUIDs and the mock player.
 */
package nl.qualero.guhs.feature.bedden;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.slaapzorg.SlaapplekGoal;
import nl.qualero.guhs.feature.wereldleven.Dagritme;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.GuhTime;

/**
 * De slaaplaag in een testtuin: de speler in de Droombed, en guh en Blub in het
 * familiebed en in het mandje.
 */
public class BeddenGameTests {

    /**
     * Template and batch shared by all three tests, so they run in the same garden structure and
     * the same batch.
     */
    private static final String TUIN = "landdiertjes_test_tuin", BATCH = "bedden";

    /**
     * Builds an owner: a mock player in survival mode, centred on the given relative block; snapTo
     * takes absolute coordinates, and the +0.5 moves it from the block corner to the middle.
     */
    private static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(at);
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /**
     * Spawns a tamed guh owned by baas that is kept from despawning during the wait, and registers
     * its UUID in BedSlaapGoal.TEST_NACHT; a caller that wants another sleep route has to remove
     * that entry again.
     */
    private static GuhEntity guh(GameTestHelper helper, BlockPos at, ServerPlayer baas) {
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), at);
        guh.setPersistenceRequired();
        guh.tame(baas);
        BedSlaapGoal.TEST_NACHT.add(guh.getUUID());                 // hij MAG slapen
        return guh;
    }

    /**
     * Same setup as guh, for a Blub; its UUID also goes into BedSlaapGoal.TEST_NACHT.
     */
    private static BlubGuhEntity blub(GameTestHelper helper, BlockPos at, ServerPlayer baas) {
        BlubGuhEntity b = helper.spawn(BlubFeature.BLUBGUH.get(), at);
        b.setPersistenceRequired();
        b.tame(baas);
        BedSlaapGoal.TEST_NACHT.add(b.getUUID());
        return b;
    }

    /** De Droombed werkt als BED: de speler slaapt erin, krijgt z'n
     *  spawnpunt, en de `#minecraft:beds`-tag klopt. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 100)
    public static void spelerSlaaptInDroombed(GameTestHelper helper) {
        GuhTime.setDayTime(helper.getLevel(), 18_000L); // 's nachts, want slapen mag dan
        // A bed facing NORTH has its head one block north of its foot; both halves are set by hand
        // with the same FACING so they form one bed.
        BlockPos voet = new BlockPos(3, 2, 4), hoofd = voet.north();
        var s = BeddenFeature.DROOMBED.get().defaultBlockState()
                .setValue(BedBlock.FACING, Direction.NORTH);
        helper.setBlock(voet, s.setValue(BedBlock.PART, BedPart.FOOT));
        helper.setBlock(hoofd, s.setValue(BedBlock.PART, BedPart.HEAD));
        helper.assertTrue(helper.getBlockState(hoofd).is(BlockTags.BEDS),
                "the Droombed is a #minecraft:beds bed");
        ServerPlayer p = speler(helper, new BlockPos(4, 2, 4));

        // Waits five ticks before trying; startSleepInBed returns Right(Unit) on success and Left
        // with the problem otherwise, and the failure message prints that problem.
        helper.runAfterDelay(5, () -> {
            Either<Player.BedSleepingProblem, Unit> r = p.startSleepInBed(helper.absolutePos(hoofd));
            helper.assertTrue(r.right().isPresent(),
                    "the player can sleep in it: " + r.left().map(Object::toString).orElse(""));
            helper.assertTrue(p.isSleeping(), "asleep");
            // A non-null respawn config shows that sleeping set the spawn point, as a vanilla bed
            // does.
            helper.assertTrue(p.getRespawnConfig() != null, "the spawn point is set by the Droombed");
            // Wakes the mock player and removes it from the level before the test succeeds.
            p.stopSleeping();
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            helper.succeed();
        });
    }

    /** Het Familiebed (de guh-hoofdbank, 5 bij 2) staat, en guh en Blub
     *  vinden er ieder een eigen vakje in. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 600)
    public static void guhEnBlubVindenHunVakjeInFamiliebed(GameTestHelper helper) {
        var bank = BeddenFeature.FAMILIE.get("guh_hoofdbank").get();
        BlockPos anker = new BlockPos(2, 2, 6);
        // plaatsRest sets every cell directly from the anchor, without a placing player and
        // without the free-space check of getStateForPlacement.
        bank.plaatsRest(helper.getLevel(), helper.absolutePos(anker), Direction.NORTH);
        helper.assertTrue(helper.getBlockState(anker).is(bank), "the bench stands (anchor)");
        // Facing NORTH, local cell (4, 0) lies at anchor plus (4, 0, -1): Vakjes.cel offsets x by
        // lx and z by lz-(sz-1) = 0-1, so east(4).north() is the far corner of a 5-by-2 bench.
        helper.assertTrue(helper.getBlockState(anker.east(4).north()).is(bank),
                "the whole bench stands (5 by 2)");

        // Owner, guh and Blub start on row z=8, two blocks south of the bench's anchor row.
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 8));
        GuhEntity g = guh(helper, new BlockPos(3, 2, 8), p);
        BlubGuhEntity b = blub(helper, new BlockPos(5, 2, 8), p);

        // wachten tot iedereen z'n vakje gevonden heeft en ligt
        helper.succeedWhen(() -> {
            // succeedWhen reruns this block every tick until no assert throws, so the cleanup
            // lines after the asserts run only on the passing try.
            helper.assertTrue(BedSlaapGoal.slaaptInVakje(g), "the guh sleeps in its vakje");
            // Besides holding a vakje, the Blub must report slaapt(). The vakje keys compared next
            // use different fallbacks, "" and "x", so a missing key never reads as a shared vakje.
            helper.assertTrue(BedSlaapGoal.slaaptInVakje(b) && b.slaapt(),
                    "the Blub sleeps in its vakje");
            // ieder een EIGEN vakje
            helper.assertFalse(g.getPersistentData().getStringOr(Vakjes.VAKJE, "")
                    .equals(b.getPersistentData().getStringOr(Vakjes.VAKJE, "x")),
                    "each its own vakje");
            BedSlaapGoal.TEST_NACHT.remove(g.getUUID());
            BedSlaapGoal.TEST_NACHT.remove(b.getUUID());
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        });
    }

    /** Het mandje is een gedeelde plek: de guh slaapt erin via de slaapzorg,
     *  de Blub kruipt erbij via de vakjes. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 600)
    public static void guhEnBlubInHetMandje(GameTestHelper helper) {
        // The basket is a single block, so it is its own anchor, and both sleepers are expected on
        // exactly this position.
        BlockPos mandje = new BlockPos(4, 2, 4);
        helper.setBlock(mandje, BeddenFeature.MANDJE.get().defaultBlockState());
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 8));

        GuhEntity g = guh(helper, new BlockPos(2, 2, 2), p);
        SlaapplekGoal.TEST_NACHT.add(g.getUUID());                       // en hij MOET slapen
        // Sets the guh's daypart to NACHT through Dagritme's test map.
        Dagritme.TEST_DAGDEEL.put(g.getUUID(), Dagdeel.NACHT);
        // Undoes the BedSlaapGoal.TEST_NACHT entry that guh() added, so the guh stays registered
        // only with SlaapplekGoal and Dagritme; the test then expects it through slaaptInPlek.
        BedSlaapGoal.TEST_NACHT.remove(g.getUUID());
        BlubGuhEntity b = blub(helper, new BlockPos(6, 2, 2), p);

        helper.succeedWhen(() -> {
            helper.assertTrue(SlaapplekGoal.slaaptInPlek(g)
                            && g.blockPosition().equals(helper.absolutePos(mandje)),
                    "the guh sleeps in the basket");
            helper.assertTrue(BedSlaapGoal.slaaptInVakje(b)
                            && b.blockPosition().equals(helper.absolutePos(mandje)),
                    "the Blub cuddles up in it");
            // Clears all three registrations made above, then removes the owner.
            SlaapplekGoal.TEST_NACHT.remove(g.getUUID());
            Dagritme.TEST_DAGDEEL.remove(g.getUUID());
            BedSlaapGoal.TEST_NACHT.remove(b.getUUID());
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        });
    }
}

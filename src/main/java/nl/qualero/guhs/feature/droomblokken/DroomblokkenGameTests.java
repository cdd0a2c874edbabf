/*
 * Game tests that place dream blocks in a test room and check how they behave. The first test
 * forces midnight and then noon on the level clock, drives the flower's random tick by hand and
 * restores the saved time afterwards. The second fills a pit with droomzee, drops a pig into it
 * and waits until the fall hook has been called.
 */
package nl.qualero.guhs.feature.droomblokken;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.world.GuhTime;

/** Gametests voor de droomblokken. */
public class DroomblokkenGameTests {

    private static final String BATCH = "droomblokken";
    private static final String KAMER = "vadskracht_test_kamer";

    @GuhTest(template = KAMER, batch = BATCH)
    public static void maanbloemetjeOpentAlleenSNachts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The current time is saved so the finally block can put the level back as it was, even
        // when an assertion throws.
        long tijd = GuhTime.dayTime(level);

        BlockPos gras = new BlockPos(2, 1, 2);
        BlockPos bloem = gras.above();
        helper.setBlock(gras, DroomblokkenFeature.SLAAPLIEDJESGRAS.get());
        // The tag check comes before the flower is placed, since the flower's survival test later
        // relies on standing on this block.
        helper.assertTrue(helper.getBlockState(gras).is(BlockTags.DIRT),
                "slaapliedjesgras is dirt (flowers and saplings grow on it)");
        helper.setBlock(bloem, DroomblokkenFeature.MAANBLOEMETJE.get());

        try {
            // Midden in de nacht: opengaan en gaan gloeien.
            GuhTime.setDayTime(level, 18000L);
            BlockState s = helper.getBlockState(bloem);
            // Calling randomTick directly avoids waiting for the world to pick this block at
            // random; the state is re-read afterwards because a tick replaces the block state
            // instead of changing it in place.
            s.randomTick(level, helper.absolutePos(bloem), level.getRandom());
            helper.assertTrue(helper.getBlockState(bloem).getValue(DroomBlokken.Maanbloemetje.OPEN), "open at midnight");
            helper.assertTrue(helper.getBlockState(bloem).getLightEmission() > 0, "and it glows");

            // Opnieuw de zon: het kroontje sluit.
            GuhTime.setDayTime(level, 6000L);
            helper.getBlockState(bloem).randomTick(level, helper.absolutePos(bloem), level.getRandom());
            helper.assertFalse(helper.getBlockState(bloem).getValue(DroomBlokken.Maanbloemetje.OPEN), "a closed bud at noon");
            helper.assertTrue(helper.getBlockState(bloem).canSurvive(level, helper.absolutePos(bloem)),
                    "it may grow on slaapliedjesgras");
        } finally {
            // Restoring the time in finally keeps a failing assertion from leaving the level stuck
            // at noon for later tests.
            GuhTime.setDayTime(level, tijd);
        }
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void droomzeeRoeptDeDroomAan(GameTestHelper helper) {
        AtomicInteger gehoord = new AtomicInteger();
        // The handler only counts calls; an AtomicInteger is used because a lambda cannot change a
        // local int.
        DroomBlokken.Droomzee.bijVallen((entiteit, positie) -> gehoord.incrementAndGet());

        // Een bak droomzee van 3x3x2 waar het varken in valt.
        for (int x = 1; x <= 3; x++) {
            for (int z = 1; z <= 3; z++) {
                for (int y = 1; y <= 2; y++) {
                    helper.setBlock(new BlockPos(x, y, z), DroomblokkenFeature.DROOMZEE.get());
                }
            }
        }
        // The pit fills relative y 1 to 2, so a pig spawned at y 4 falls through one air layer
        // into the droomzee.
        helper.spawn(EntityType.PIG, new BlockPos(2, 4, 2));
        // succeedWhen reruns this check on each tick until it passes or the test times out; the
        // hook is cleared only once the count is above zero.
        helper.succeedWhen(() -> {
            helper.assertTrue(gehoord.get() > 0, "the handler was called");
            DroomBlokken.Droomzee.bijVallen(null);
        });
    }
}

/*
 * Game tests for the star field, all on one test room template in the sterrenveld batch. Each test
 * spawns a falling star directly with VallendeSter.nieuw, outside the island tick. The tests check
 * that a star lands and glows, that catching gives droomzand once, that a fading star removes
 * itself, and how the golden star and the Sterrenreeks streak add up.
 */
package nl.qualero.guhs.feature.sterrenveld;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.gametest.GuhTest;

/** Speltests voor het sterrenveld: vallende sterren, vangen en de reeks. */
public class SterrenveldGameTests {

    private static final String BATCH = "sterrenveld";
    private static final String KAMER = "vadskracht_test_kamer";

    /**
     * 120 ticks gives the star time to fall before the test times out.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 120)
    public static void sterValtEnGloeit(GameTestHelper helper) {
        // Spawned five blocks up in test coordinates, so there is room to fall.
        VallendeSter s = VallendeSter.nieuw(helper.getLevel(),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 5, 2))));
        // succeedWhen retries each tick until the star is in phase 1 and below test height 4.
        helper.succeedWhen(() -> {
            helper.assertTrue(s.fase() == 1, "the star landed and glows");
            helper.assertTrue(s.getY() < helper.absolutePos(new BlockPos(2, 4, 2)).getY(), "it came down");
            // Runs only once both asserts pass, so the glowing star is removed after success.
            s.discard(); // opruimen
        });
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void vangenGeeftDroomzand(GameTestHelper helper) {
        // A random UUID gives this fake player its own empty streak in Sterrenreeks.
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "sterrenvanger"));
        VallendeSter s = VallendeSter.nieuw(helper.getLevel(),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 2))));

        helper.assertTrue(s.vang(p), "caught");
        helper.assertTrue(s.isRemoved(), "the star is gone");
        helper.assertTrue(p.getInventory().countItem(
                DroomblokkenFeature.DROOMZAND.get()) >= 1, "droomzand in the pocket");
        // A second catch on the removed star must return false and give nothing.
        helper.assertFalse(s.vang(p), "a caught star can't be caught twice");
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 120)
    public static void sterVervaagt(GameTestHelper helper) {
        VallendeSter s = VallendeSter.nieuw(helper.getLevel(),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2))));
        // Phase 2 starts fading at once, so removal should follow within the timeout.
        s.zetFase(2); // meteen laten vervagen
        helper.succeedWhen(() -> helper.assertTrue(s.isRemoved(), "the fading star disappeared"));
    }

    /** de gouden ster geeft 10 droomzand; tien op rij geeft een bonus; een vervaagde ster breekt de reeks */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void goudenSterEnSterrenreeks(GameTestHelper helper) {
        // A mock player in the level, standing in for a real catcher.
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        Vec3 plek = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 2)));
        // One block below the spawn point, within catching range of every star below.
        p.snapTo(plek.x, plek.y - 1.0, plek.z); // vlak onder de sterren, binnen bereik
        p.getInventory().clearContent();        // lege zakken voor een eerlijke telling
        // Sterrenreeks keeps static counts, so any leftover streak for this player is cleared
        // first.
        Sterrenreeks.vergeet(p);
        net.minecraft.world.item.Item zand = DroomblokkenFeature.DROOMZAND.get();

        // de gouden: 10 droomzand
        VallendeSter goud = VallendeSter.nieuw(helper.getLevel(), plek);
        // Set after spawning; the displayed item must follow to LOOK_GOUD.
        goud.zetGoud(true);
        helper.assertTrue(goud.getItem().is(SterrenveldFeature.LOOK_GOUD.get()), "a golden star looks golden");
        helper.assertTrue(goud.vang(p), "caught the golden one");
        // Exactly 10 because the inventory was emptied; the golden catch also counts as the
        // streak's first star.
        helper.assertTrue(p.getInventory().countItem(zand) == 10,
                "a golden star: 10 droomzand, got " + p.getInventory().countItem(zand));

        // negen op rij, de gewone
        for (int i = 2; i <= 9; i++) {
            VallendeSter s = VallendeSter.nieuw(helper.getLevel(), plek);
            s.zetGoud(false);
            s.vang(p);
        }
        helper.assertTrue(Sterrenreeks.stand(p) == 9, "nine in a row: " + Sterrenreeks.stand(p));

        // de tiende: dit stuk erbij + 5
        int voor = p.getInventory().countItem(zand);
        VallendeSter tiende = VallendeSter.nieuw(helper.getLevel(), plek);
        tiende.zetGoud(false);
        tiende.vang(p);
        int erbij = p.getInventory().countItem(zand) - voor;
        // Accepting 6 or 7 allows the tenth star's own share to be 1 or 2, plus the bonus of 5.
        helper.assertTrue(erbij >= 6 && erbij <= 7, "the tenth: its own droomzand + 5, got " + erbij);
        // gevangen() drops the entry at the tenth, so the streak reads 0.
        helper.assertTrue(Sterrenreeks.stand(p) == 0, "the row starts over");

        // een vervaagde ster breekt de nieuwe reeks
        for (int i = 0; i < 3; i++) {
            VallendeSter s = VallendeSter.nieuw(helper.getLevel(), plek);
            s.zetGoud(false);
            s.vang(p);
        }
        helper.assertTrue(Sterrenreeks.stand(p) == 3, "three in a new row");
        VallendeSter weg = VallendeSter.nieuw(helper.getLevel(), plek);
        // Fading is called directly; Sterrenreeks.gemist then clears every player within 20
        // blocks, this one included.
        weg.vervaagd(helper.getLevel()); // vervaagt zonder gevangen te worden
        helper.assertTrue(weg.isRemoved() && Sterrenreeks.stand(p) == 0, "a star fading near you breaks the row");
        // Clears the static streak entry so later tests start clean.
        Sterrenreeks.vergeet(p);
        helper.succeed();
    }
}

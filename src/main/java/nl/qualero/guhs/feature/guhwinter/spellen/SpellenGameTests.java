package nl.qualero.guhs.feature.guhwinter.spellen;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Opname;
import nl.qualero.guhs.feature.guhwinter.spellen.race.RaceSim;
import nl.qualero.guhs.gametest.GuhTest;

/** Test de race-replay, de geloofwaardigheid van de tijd, de beloning
 *  en de tijdgrens van de oliebollen. */
public class SpellenGameTests {

  private static final String EMPTY = "empty";

  @GuhTest(template = EMPTY)
  public static void raceScoreSanity(GameTestHelper helper) {
    // A fixed seed keeps the run, and with it the assertions, the same every time.
    long seed = 1_234_567L;
    RaceSim sim = new RaceSim(seed);
    Opname opname = new Opname(sim.bits());

    // Een vast invoerpatroon: om de negen stappen een invoer, verder niets.
    int[] patroon = {0, 0, 1, 0, 0, 3, 0, 2, 0, 2, 0, 4, 0, 1};
    int i = 0;
    // The 5400-step cap (three minutes at 1800 steps per minute) ends the loop even if the race
    // never finishes.
    while (!sim.af() && sim.stappen() < 5400) {
      // i advances only on steps 0, 9, 18 and so on. Those steps take the pattern entries in order
      // and wrap after 14.
      int invoer = (sim.stappen() % 9 == 0) ? patroon[(i++) % patroon.length] : 0;
      // The input is recorded before the step, so the recording holds exactly the inputs the
      // simulation saw.
      opname.schrijf(invoer);
      sim.stap(invoer);
    }
    RaceSim.Uitkomst terug = RaceSim.speelAf(seed, opname.bytes(), opname.stappen());
    helper.assertTrue(
        terug.score() == sim.score()
            && terug.stappen() == sim.stappen()
            && terug.pepernoten() == sim.pepernoten(),
        "replay gives the same run: " + terug + " vs score "
            + sim.score() + ", steps " + sim.stappen());

    // Met een ander zaadje speelt dezelfde opname ook gewoon af.
    RaceSim.Uitkomst andersSeed = RaceSim.speelAf(seed + 1L, opname.bytes(), opname.stappen());
    helper.assertTrue(andersSeed.stappen() > 0, "another seed plays too (it just ends elsewhere)");

    // Past het aantal stappen bij de gemelde tijd?
    int n = 1800;
    // 1800 steps in 60 s is 30 steps per second. 56 s is accepted, but 5400 steps in 30 s, six
    // times too fast, is not.
    helper.assertTrue(RaceSim.geloofwaardig(n, 60_000), "one minute of steps in one minute");
    helper.assertTrue(RaceSim.geloofwaardig(n, 90_000), "slower is fine");
    helper.assertTrue(RaceSim.geloofwaardig(n, 56_000), "a little faster (connection) is fine");
    helper.assertFalse(RaceSim.geloofwaardig(5400, 30_000), "3 minutes of steps in 30 seconds is not");
    helper.assertFalse(RaceSim.geloofwaardig(n, -5), "no negative time");

    // De beloning: hoogstens tien, een per tien pepernoten, onder tien
    // seconden niets.
    helper.assertTrue(
        Pepernotenrace.beloning(new RaceSim.Uitkomst(5000, 3600, 400, 900)) == 10, "capped at the max");
    helper.assertTrue(
        Pepernotenrace.beloning(new RaceSim.Uitkomst(300, 1200, 34, 120)) == 3, "one per ten picked up");
    helper.assertTrue(
        Pepernotenrace.beloning(new RaceSim.Uitkomst(80, 150, 12, 20)) == 0, "under ten seconds: nothing");
    helper.assertTrue(
        Pepernotenrace.beloning(new RaceSim.Uitkomst(80, 450, 2, 50)) == 1, "a real run gives at least one");

    // Het maximum aantal oliebollen hangt af van de speeltijd.
    helper.assertTrue(
        Oliebollen.maxVoorTijd(45_000) == 100 && Oliebollen.maxVoorTijd(10_000) < 40,
        "oliebollen time cap");

    helper.succeed();
  }
}

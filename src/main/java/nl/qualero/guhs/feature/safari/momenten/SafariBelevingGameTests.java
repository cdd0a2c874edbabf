package nl.qualero.guhs.feature.safari.momenten;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.safari.SafariVeilig;
import nl.qualero.guhs.feature.safari.lobby.Kampvuur;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Testen voor de beleving: dat de meldingregels hun budget houden, dat wat
 * al begon niet meer wordt aangekondigd, dat spelers in het park veilig zijn,
 * en dat elke kampvuuravond drie verschillende verhalen krijgt.
 */
public class SafariBelevingGameTests {

    /**
     * All tests here share the "safari" batch.
     */
    private static final String BATCH = "safari";

    /** Drie dagen door, elke seconde: nooit twee regels binnen 3000 ticks,
     *  en vier tot negen regels per dag. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void meldingBudget(GameTestHelper helper) {
        Meldingen m = new Meldingen();
        List<Long> verstuurd = new ArrayList<>();
        final long dag = 24000L;
        // Steps one second (20 ticks) at a time over three days of 24000 ticks, so each moment is
        // seen many times before it begins.
        for (long g = 0; g < 3 * dag; g += 20) {
            long dagNr = g / dag;
            int tijd = (int) (g % dag);
            for (MomentSchema.Moment mo : MomentSchema.aankondigen(dagNr, tijd)) {
                helper.assertTrue(mo.van() > tijd, "only moments still to come are offered");
                // The key holds the absolute tick of the start, so the same moment on another day
                // is new. Repeat offers of it on later seconds are turned away. The last argument
                // is the absolute start: at g 24020, tijd 20 and van 5000 it is 29000.
                m.bied(dagNr * dag + mo.van() + ":" + mo.soort() + ":" + mo.zone(),
                        net.minecraft.network.chat.Component.literal(mo.soort().name()), g + mo.van() - tijd);
            }
            // A non-null result means a line went out at this tick.
            if (m.volgende(g) != null) verstuurd.add(g);
        }
        for (int i = 1; i < verstuurd.size(); i++) {
            // Tussen twee verstuurde regels zitten minstens 3000 ticks.
            helper.assertTrue(verstuurd.get(i) - verstuurd.get(i - 1) >= 3000L,
                    "two lines within 2.5 minutes at " + verstuurd.get(i));
        }
        // Integer division over the three days: 12 to 29 lines in total pass.
        int perDag = verstuurd.size() / 3;
        helper.assertTrue(perDag >= 4 && perDag <= 9, "a handful of lines a day, not " + perDag);
        helper.succeed();
    }

    /** Laden midden op een dag: alleen het ene, komende, moment wordt
     *  gemeld, en het gemiste schrijft geen regel. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void meldingGeenInhaal(GameTestHelper helper) {
        Meldingen m = new Meldingen();
        // Day 4, loaded at tijd 5200, then one minute (1200 ticks) watched second by second.
        long dag = 4;
        int start = 5200;
        int lijnen = 0;
        Set<String> genoemd = new HashSet<>();
        for (int t = start; t < start + 1200; t += 20) {
            long g = dag * 24000L + t;
            for (MomentSchema.Moment mo : MomentSchema.aankondigen(dag, t)) {
                genoemd.add(mo.soort() + ":" + mo.zone() + ":" + mo.van());
                // Een aangekondigd moment begint na het laden of na nu.
                helper.assertTrue(mo.van() > start || mo.van() > t,
                        "a moment that already began is never announced");
                m.bied(mo.soort() + ":" + mo.zone() + ":" + mo.van(),
                        net.minecraft.network.chat.Component.literal("x"), g + mo.van() - t);
            }
            if (m.volgende(g) != null) lijnen++;
        }
        // The first line goes out at once and the budget of 3000 ticks is longer than the minute
        // watched, so at most one line can appear.
        helper.assertTrue(lijnen == 1, "exactly one line in the first minute after loading, not " + lijnen);
        for (MomentSchema.Moment mo : MomentSchema.dag(dag)) {
            // Everything with van at or before the load time had begun already and must never have
            // been offered.
            if (mo.van() <= start) {
                helper.assertTrue(!genoemd.contains(mo.soort() + ":" + mo.zone() + ":" + mo.van()),
                        "old moment " + mo + " announced");
            }
        }
        // Los van het schema: de eerste regel gaat meteen, daarna geldt het
        // budget.
        Meldingen n = new Meldingen();
        // Nothing went out before, so the first line needs no wait.
        n.bied("a", net.minecraft.network.chat.Component.literal("a"), 100);
        helper.assertTrue(n.volgende(0) != null, "the first line goes out at once");
        n.bied("b", net.minecraft.network.chat.Component.literal("b"), 500);
        // Only 400 ticks after the line at 0, well inside the 3000-tick budget.
        helper.assertTrue(n.volgende(400) == null, "budget: not yet");
        // Moment b is ondertussen begonnen: voorbij, geen regel meer.
        helper.assertTrue(n.volgende(3000) == null && n.wachtend() == 0, "moment b began meanwhile: dropped");
        // Hetzelfde moment wordt maar één keer aangeboden.
        helper.assertTrue(!n.bied("a", net.minecraft.network.chat.Component.literal("a"), 99999),
                "the same moment is offered once");
        helper.succeed();
    }

    /** Meerdere wachtende momenten gaan samen in één regel. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void meldingSamen(GameTestHelper helper) {
        Meldingen m = new Meldingen();
        m.bied("eerste", net.minecraft.network.chat.Component.literal("eerste"), 50);
        helper.assertTrue(m.volgende(0) != null, "the first line goes out at once");
        // These start at 10000 and up, so they are still pending once the budget clears at 3000.
        for (int i = 0; i < 5; i++) m.bied("m" + i, net.minecraft.network.chat.Component.literal("m" + i), 10000 + i);
        helper.assertTrue(m.volgende(100) == null, "within the budget: wait");
        // Na tweeënhalve minuut: alle vijf samen, in één regel.
        Component regel = m.volgende(3000);
        // Nothing left waiting shows all five were merged into this one line.
        helper.assertTrue(regel != null && m.wachtend() == 0, "one line for all five");
        // The queue is empty, so nothing follows even though the budget has not passed again.
        helper.assertTrue(m.volgende(3020) == null, "and then quiet");
        helper.succeed();
    }

    /** De avonduren, drie verschillende verhalen per avond, en een ander
     *  verhaal de volgende dag. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kampvuurAvond(GameTestHelper helper) {
        // 133000 is day 5 plus 13000, so the evening check repeats every day.
        helper.assertTrue(Kampvuur.avond(12000) && !Kampvuur.avond(6000) && !Kampvuur.avond(18000)
                && Kampvuur.avond(133000), "evening hours");
        for (long dag = 0; dag < 6; dag++) {
            // Collects the three stories of one evening to count the distinct ones.
            java.util.Set<Integer> s = new java.util.HashSet<>();
            for (int n = 0; n < 3; n++) {
                int v = Kampvuur.verhaal(dag, n);
                helper.assertTrue(v >= 0 && v < 9, "story " + v);
                s.add(v);
            }
            helper.assertTrue(s.size() == 3, "three different stories on day " + dag);
        }
        // The same slot on the next day gives a different story.
        helper.assertTrue(Kampvuur.verhaal(0, 0) != Kampvuur.verhaal(1, 0), "another story the next day");
        helper.succeed();
    }

    /** In het park wordt schade aan spelers tegengehouden, behalve /kill. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void veiligInPark(GameTestHelper helper) {
        net.minecraft.world.damagesource.DamageSources bronnen = helper.getLevel().damageSources();
        net.minecraft.world.entity.player.Player p =
                helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        net.minecraft.world.entity.monster.zombie.Zombie zombie =
                helper.spawn(net.minecraft.world.entity.EntityType.ZOMBIE, new BlockPos(1, 1, 1));
        // The first argument says whether the player is in the park.
        helper.assertTrue(SafariVeilig.tegenhouden(true, p, bronnen.fall()), "no fall damage in the park");
        helper.assertTrue(SafariVeilig.tegenhouden(true, p, bronnen.drown()), "no drowning in the park");
        helper.assertTrue(SafariVeilig.tegenhouden(true, p, bronnen.starve()), "no starving in the park");
        helper.assertTrue(SafariVeilig.tegenhouden(true, p, bronnen.mobAttack(zombie)), "no animal bites in the park");
        helper.assertTrue(SafariVeilig.tegenhouden(true, p, bronnen.lava()), "no lava in the park");
        // /kill werkt nog gewoon.
        helper.assertTrue(!SafariVeilig.tegenhouden(true, p, bronnen.genericKill()), "/kill still works");
        // En slechts binnen het park.
        helper.assertTrue(!SafariVeilig.tegenhouden(false, p, bronnen.fall()), "outside the park: normal");
        // The shield covers only players, even inside the park.
        helper.assertTrue(!SafariVeilig.tegenhouden(true, zombie, bronnen.fall()), "only players");
        helper.succeed();
    }
}

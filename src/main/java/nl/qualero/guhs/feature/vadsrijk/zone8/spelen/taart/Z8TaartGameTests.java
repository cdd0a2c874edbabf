/*
 * Game tests for the cake game. The first test checks the fixed map built by TaartKaart: counts,
 * shortest paths, stair slopes, floor and dish lookups, and where the cake sits in the world. The
 * other two tests start a real round with one mock player on a field far away from the test
 * structure. They step it by hand with stapVoorTest and Schoten.tick. In a finally block they undo
 * the test place and release the forced chunks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class Z8TaartGameTests {
    /**
     * All three tests use this batch.
     */
    private static final String B = "z8_spelen_taart";

    // ── de kaart ──────────────────────────────────────────────────

    /**
     * De kaart: het aantal punten en trappen, een pad tussen elk paar punten, de
     * hellingen, de lagen, de schotel en de plek van de echte taart.
     */
    @GuhTest(template = "empty", batch = B)
    public static void kaart(GameTestHelper helper) {
        // Rings hold 6 + 10 + 8 + 4 = 28 points. bouw adds the ring points of each stair only to
        // its local ring lists, not to RINGPUNTEN, so they are not counted here.
        helper.assertTrue(TaartKaart.RINGPUNTEN.stream().mapToInt(List::size).sum() == 28,
                "28 places to walk to");
        // trappen() makes 4 stairs on layers 0 and 1 and 2 on layer 2.
        helper.assertTrue(TaartKaart.TRAPPEN.size() == 10, "4 + 4 + 2 stairs");

        // Checks weg for every ordered pair, including stair feet, tops and their ring points.
        // Only a == b may give an empty path; any other pair needs a path that starts at a and
        // ends at b, so the graph must be connected.
        for (TaartKaart.Punt a : TaartKaart.PUNT) {
            for (TaartKaart.Punt b : TaartKaart.PUNT) {
                List<TaartKaart.Kant> w = TaartKaart.weg(a.id(), b.id());
                helper.assertTrue(a == b ? w.isEmpty()
                        : !w.isEmpty() && w.get(0).van() == a.id() && w.get(w.size() - 1).naar() == b.id(),
                        "way " + a + " -> " + b);
            }
            // Radii lie between ring 3 (4.9) and ring 0 (21.3), and stair points sit at RAND +
            // 1.25, at most 18.25. A stair top at y1 - 0.5 stays within 0..13.
            helper.assertTrue(a.r() > 4 && a.r() < 22 && a.y() >= 0 && a.y() <= 13,
                    "on the cake: " + a);
        }
        for (TaartKaart.Trap t : TaartKaart.TRAPPEN) {
            // Layer 0 rises from 0 to 5 and the others rise by 4.
            helper.assertTrue(Math.abs(t.y1() - t.y0() - (t.laag() == 0 ? 5 : 4)) < 1e-9
                    && t.boog() < Math.PI, "stair " + t);
            // Geen muur: de helling blijft onder de 0,55.
            helper.assertTrue((t.y1() - t.y0()) / ((t.boog() * t.r())) < 0.55,
                    "not too steep " + t);
        }
        // (0, 13, 4.9) has r = 4.9 ≤ 6.8 + 0.4 and 13 > 12.4, so it is layer 3. (0, 0, 4) lies
        // near the centre but is too low for any upper layer, so it is layer 0.
        helper.assertTrue(TaartKaart.laag(0, 13, 4.9) == 3
                && TaartKaart.laag(0, 9, 10.1) == 2 && TaartKaart.laag(15, 5, 0) == 1
                && TaartKaart.laag(21, 0, 0) == 0 && TaartKaart.laag(0, 0, 4) == 0, "floors");
        // 21.3 lies inside [19.8, 24.5] at height 0. At (15, 5, 0) the radius 15 is too small and
        // dy = 5 is too high.
        helper.assertTrue(TaartKaart.schotel(21.3, 0, 0)
                && !TaartKaart.schotel(15, 5, 0), "the dish");
        // Het midden waarmee het spel rekent moet bij de taart in de wereld liggen.
        BlockPos m = Z8WereldPlekken.plek("z8_taart_midden");
        // Compares only horizontal distance, with a slack of 5 blocks.
        helper.assertTrue(m != null && SpelPlekken.TAART
                .subtract(Vec3.atCenterOf(m)).horizontalDistance() < 5,
                "the real cake is where the game thinks it is");
        helper.succeed();
    }

    // ── Het spel ──────────────────────────────────────────────────

    private static TaartPotje potje(GameTestHelper helper, ServerPlayer p, Vec3 m) {
        // Called before the round is created. Each test undoes it with SpelPlekken.testWeg in its
        // finally block.
        SpelPlekken.test("taart", m);
        Potje w = Z8SpelKern.nieuw(Z8SpelKern.soort("taart"), helper.getLevel(), List.of(p), false);
        w.begin();
        w.meteen();
        // The cast holds because Taart.init registers "taart" with TaartPotje::new.
        return (TaartPotje) w;
    }

    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        // Removes the stored "lintjes" entry so the player starts without it.
        Lintjes.tag(p).remove("lintjes");
        // Team 1 so telling can check that the wish is honoured; -1 would mean no preference.
        Lintjes.tag(p).putInt(Taart.TEAM, 1);
        return p;
    }

    /** Een eigen speelveld ver naast de test, met de chunks eromheen vastgezet. */
    private static Vec3 veld(GameTestHelper helper, int k) {
        BlockPos b = helper.absolutePos(BlockPos.ZERO);
        // With k = 0 the field is 2000 blocks away in x and z; k = 1 moves it 300 blocks further.
        // The two round tests therefore never share a field. The +0.5 puts the centre in the
        // middle of a block.
        Vec3 m = new Vec3(b.getX() + 2000 + k * 300 + 0.5, 100, b.getZ() + 2000.5);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Shifting by 4 gives the chunk coordinate. The 5×5 chunks reach at least 32
                // blocks past the centre's chunk, beyond SCHOTEL_MAX. getChunk loads each chunk
                // right away.
                helper.getLevel().setChunkForced(((int) m.x >> 4) + x, ((int) m.z >> 4) + z, true);
                helper.getLevel().getChunk(((int) m.x >> 4) + x, ((int) m.z >> 4) + z);
            }
        }
        return m;
    }

    /** Maakt de vastgezette chunks weer los. */
    private static void los(GameTestHelper helper, Vec3 m) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                helper.getLevel().setChunkForced(((int) m.x >> 4) + x, ((int) m.z >> 4) + z, false);
            }
        }
    }

    /** De telling: punten voor klodders en intaarten, het schild en het opruimen. */
    @GuhTest(template = "empty", batch = B)
    public static void telling(GameTestHelper helper) {
        // De schotel stopt wat van voren komt.
        helper.assertTrue(TaartPotje.vanVoren(new Vec3(0, 0, 1), new Vec3(0, 0.3, -1))
                && !TaartPotje.vanVoren(new Vec3(0, 0, 1), new Vec3(0, 0, 1))
                && !TaartPotje.vanVoren(new Vec3(0, 0, 1), new Vec3(1, 0, 0)),
                "the dish stops what comes from the front");

        Vec3 m = veld(helper, 0);
        ServerPlayer p = speler(helper);
        try {
            TaartPotje w = potje(helper, p, m);
            // Twaalf vechters: elf bots en de speler.
            helper.assertTrue(w.vechters.size() == 12
                    && w.vechters.stream().filter(v -> v.bot != null).count() == 11, "11 knights");

            // The player's fighter, found through its participant.
            TaartPotje.Vechter ik = w.van(w.deelnemer(p));
            TaartPotje.Vechter bot = w.vechters.stream()
                    .filter(v -> v.bot != null && v.team != ik.team).findFirst().orElseThrow();
            helper.assertTrue(ik.team == 1, "the team you asked for");

            for (int i = 0; i < 4; i++) {
                w.klodder(bot, ik, 10, bot.bot);
            }
            // Four blobs give four points, and the bot is not yet caked at tick 10.
            helper.assertTrue(w.deelnemer(p).score == 4 && bot.klodders == 4
                    && !bot.ingetaart(10), "four blobs, four points");
            w.klodder(bot, ik, 10, bot.bot);
            // The fifth blob scores +1 and cakes the bot for +3, so 4 + 4 = 8. The bot counts as
            // caked at tick 11 but no longer at tick 90.
            helper.assertTrue(w.deelnemer(p).score == 8 && bot.ingetaart(11)
                    && !bot.ingetaart(90), "caked: +1 +3");
            // Wie ingetaart is kun je niet nog eens intaarten.
            w.klodder(bot, ik, 20, bot.bot);
            helper.assertTrue(w.deelnemer(p).score == 8, "a caked one can't be caked");
            // By these assertions, schild succeeds at 30, fails at 60 and succeeds again at 130.
            helper.assertTrue(w.schild(ik, 30) && !w.schild(ik, 60)
                    && w.schild(ik, 130), "the dish needs a rest");

            // En andersom: de speler wordt ingetaart.
            for (int i = 0; i < 5; i++) {
                w.klodder(ik, bot, 40, p);
            }
            // Being caked goes through Taart.telIngetaart, which raises the "ingetaart" count.
            helper.assertTrue(ik.ingetaart(41) && Lintjes.tag(p).getIntOr("ingetaart", 0) >= 1,
                    "you are caked");

            Z8SpelKern.stop(p, Stopreden.ZELF);
            // One step after stopping lets the round clear its entities before dingen is checked.
            w.stapVoorTest();
            Schoten.tick();
            helper.assertTrue(w.dingen() == 0, "nothing left");
        } finally {
            SpelPlekken.testWeg();
            los(helper, m);
        }
        helper.succeed();
    }

    /**
     * Een heel potje met alleen bots: geen ridder blijft stilstaan of valt van de taart,
     * elk team haalt een redelijke stand, na afloop is alles opgeruimd en de speler die
     * niets deed krijgt geen lintjes.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void heelPotje(GameTestHelper helper) {
        Vec3 m = veld(helper, 1);
        ServerLevel sl = helper.getLevel();

        // Echte randen van roze wol onder de lagen, zodat de ridders over echte blokken lopen.
        List<BlockPos> blokken = new ArrayList<>();
        // Builds a ring of pink wool 3 blocks thick inside each edge, for every block height of
        // the layer. For layer 0, r = 17 over y 0..4, which fits the -18..18 loop. Positions are
        // kept so the finally block can turn them back to air.
        for (int l = 0; l < 3; l++) {
            double r = TaartKaart.RAND[l];
            for (int y = (int) TaartKaart.HOOGTE[l]; y < TaartKaart.HOOGTE[l + 1]; y++) {
                for (int x = -18; x <= 18; x++) {
                    for (int z = -18; z <= 18; z++) {
                        double d = Math.sqrt(x * x + z * z);
                        if (d <= r && d > r - 3) {
                            BlockPos b = BlockPos.containing(m.x + x, m.y + y, m.z + z);
                            sl.setBlock(b, Blocks.PINK_WOOL.defaultBlockState(), 2);
                            blokken.add(b);
                        }
                    }
                }
            }
        }

        ServerPlayer p = speler(helper);
        List<String> fout = new ArrayList<>();
        try {
            TaartPotje w = potje(helper, p, m);
            // Per ridder: hoeveel tikken hij al stilstaat terwijl hij niet ingetaart is.
            int[] stil = new int[w.vechters.size()];
            Vec3[] was = new Vec3[w.vechters.size()];
            // Runs at most 3598 steps and stops early once the player is no longer in a round.
            for (int t = 0; t < 3598 && Z8SpelKern.bezig(p); t++) {
                w.stapVoorTest();
                Schoten.tick();
                for (int i = 0; i < stil.length; i++) {
                    TaartPotje.Vechter v = w.vechters.get(i);
                    if (v.bot == null) {
                        continue;
                    }
                    Vec3 nu = v.bot.position();
                    // The counter resets when the knight is caked, on its first step, or when it
                    // moved more than 0.001 blocks (squared 1e-6).
                    stil[i] = v.ingetaart(w.tikken()) || was[i] == null
                            || nu.distanceToSqr(was[i]) > 0.000001 ? 0 : stil[i] + 1;
                    was[i] = nu;
                    double h = nu.subtract(m).horizontalDistance();
                    double y = nu.y - m.y;
                    // Reports only after step 300 and after 100 still steps. The reset means a
                    // knight that keeps standing is reported once per 100 steps.
                    if (stil[i] > 100 && t > 300) {
                        fout.add("knight " + i + " stands still at " + t);
                        stil[i] = 0;
                    }
                    // 25 is just past the dish's outer radius of 24.5. Height must stay within
                    // 0..13 of the centre, with 0.01 slack.
                    if (h > 25 || y < -0.01 || y > 13.01) {
                        fout.add("knight " + i + " off the cake at " + t + ": " + h + " / " + y);
                    }
                }
            }
            int[] s = w.stand();
            for (int k = 0; k < 4; k++) {
                // Each of the four team scores must land between 18 and 85.
                if (s[k] < 18 || s[k] > 85) {
                    fout.add("team " + k + ": " + Arrays.toString(s));
                }
            }
            System.out.println("z8 taart: " + Arrays.toString(s) + " kers " + Arrays.toString(w.kers)
                    + " ingetaart " + w.vechters.stream().mapToInt(v -> v.keerIngetaart).sum());

            // Na afloop mag er niets meer over zijn.
            for (int t = 0; t < 10; t++) {
                // Ten more steps give the finished round time to clean up.
                w.stapVoorTest();
                Schoten.tick();
            }
            if (Z8SpelKern.bezig(p) || w.dingen() != 0) {
                fout.add("not cleaned up: " + w.dingen());
            }
            // Stilstaan levert geen lint op.
            if (Lintjes.aantal(p) != 0) {
                // The player did nothing, so any ribbon is a failure.
                fout.add("ribbons for standing still: " + Lintjes.aantal(p));
            }
        } finally {
            SpelPlekken.testWeg();
            blokken.forEach(b -> sl.setBlock(b, Blocks.AIR.defaultBlockState(), 2));
            los(helper, m);
        }
        // Failures are collected instead of asserted in the loop, so the blocks and chunks are
        // restored before the test fails. The message shows at most the first 8.
        helper.assertTrue(fout.isEmpty(), fout.size() + ": "
                + String.join("; ", fout.subList(0, Math.min(8, fout.size()))));
        helper.succeed();
    }

}

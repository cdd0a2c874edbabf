package nl.qualero.guhs.feature.vadsrijk.tijd;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockState;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.timeline.Timeline;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.world.GuhTime;

/**
 * Gametests for the Vadsrijk clock. Its tijdlijn (the sun/moon, the sky, the day/night rooster) runs
 * on `guhs:vadsrijk` while the overworld keeps its own — skipping the Vadsrijk's night never skips the
 * real night at home, and `/time set` on either never touches the other.
 */
public class VadsrijkTijdGameTests {

    private static final String BATCH = "vadsrijk_tijd";

    /**
     * The mapping that turns a cycle length and day share into the clock's tempo, and how long the
     * day and the whole cycle actually take at that tempo.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tijdMapping(GameTestHelper helper) {
        // (cycle minutes, day share)
        double[][] gevallen = {
                {20,  0.667},
                {20,  0.5},
                {30,  0.75},
                {12.5, 0.3},
                {1,   0.9},
                {240, 0.6},
        };
        for (double[] geval : gevallen) {
            double cyclus = geval[0];
            double dagDeel = geval[1];

            double dag = VadsrijkTijd.dagTicks(cyclus, dagDeel);
            double nacht = VadsrijkTijd.nachtTicks(cyclus, dagDeel);
            // Minutes turn into ticks at 20 per second × 60 seconds = 1200 per minute. For
            // example, 20 minutes gives 24000 ticks.
            helper.assertTrue(Math.abs(dag + nacht - cyclus * 1200.0) < 1e-6,
                    "cycle " + cyclus + " min = " + (cyclus * 1200.0)
                            + " ticks: " + (dag + nacht));
            // The day's share of the whole cycle must equal the configured day share almost
            // exactly.
            helper.assertTrue(Math.abs(dag / (dag + nacht) - dagDeel) < 1e-9,
                    "day share " + dagDeel + ": " + (dag / (dag + nacht)));

            // Step the clock one tick at a time all the way around the cycle, with the rate as a
            // 32-bit float. Day and night must come out as long as they are configured.
            double klok = 0;
            int ticks = 0;
            int dagEinde = -1;
            // One full day is 24000 clock ticks. The 400_000 cap sits above the longest cycle, 240
            // minutes × 1200 = 288_000 ticks, so it only stops a loop whose tempo never moves the
            // clock on.
            while (klok < 24000.0 && ticks < 400_000) {
                // The cast to float mimics the 32-bit rate the clock stores, so rounding builds up
                // the way it would in play. The cast to long picks the day or night half by whole
                // tick.
                klok += (float) VadsrijkTijd.tempo((long) klok, cyclus, dagDeel);
                ticks++;
                // This records only the first tick that reaches 12000, which is where the day half
                // ends.
                if (dagEinde < 0 && klok >= 12000.0) dagEinde = ticks;
            }
            // The last step can overshoot 12000 and float rounding adds drift, so up to two ticks
            // of error is allowed.
            helper.assertTrue(Math.abs(dagEinde - dag) <= 2,
                    cyclus + "/" + dagDeel + ": day half took " + dagEinde + " ticks, expected " + dag);
            // The whole cycle may be off by up to three ticks from rounding at both ends.
            helper.assertTrue(Math.abs(ticks - cyclus * 1200.0) <= 3,
                    cyclus + "/" + dagDeel + ": whole cycle took " + ticks + " ticks, expected "
                            + (cyclus * 1200.0));
        }

        // 20 minutes split half to half is exactly vanilla's own tempo, every tick.
        helper.assertTrue(VadsrijkTijd.tempo(0, 20, 0.5) == 1.0 && VadsrijkTijd.tempo(18000, 20, 0.5) == 1.0,
                "20 min, half/half = vanilla speed");
        // The default 20 minutes, two-thirds day: the day drags, the night flies.
        helper.assertTrue(Math.abs(VadsrijkTijd.tempo(6000, 20, 0.667) - 0.7496) < 1e-3
                && Math.abs(VadsrijkTijd.tempo(18000, 20, 0.667) - 1.5015) < 1e-3,
                "default: day slower, night faster");

        // The day half is ticks 0..11999 of every day.
        helper.assertTrue(VadsrijkTijd.dagHelft(0) && VadsrijkTijd.dagHelft(11_999)
                && !VadsrijkTijd.dagHelft(12_000) && !VadsrijkTijd.dagHelft(23_999)
                && VadsrijkTijd.dagHelft(168_005), "the day half is 0..11999 of every day");

        // Out-of-range values are clamped to their bounds.
        helper.assertTrue(TijdConfig.klemDag(0.1) == 0.3
                && TijdConfig.klemDag(1.5) == 0.9
                && TijdConfig.klemCyclus(0) == 1.0
                && TijdConfig.klemCyclus(9999) == 240.0, "clamped");

        // The clock text reads ordinary hours: tick 0 is 06:00.
        helper.assertTrue("06:00".equals(VadsrijkTijd.uur(0))
                        && "12:00".equals(VadsrijkTijd.uur(6000))
                        && "00:00".equals(VadsrijkTijd.uur(18000))
                        && "19:00".equals(VadsrijkTijd.uur(13000)), "clock text");

        // Whole numbers are written without a fraction.
        helper.assertTrue("20".equals(TijdConfig.tekst(20)) && "0.667".equals(TijdConfig.tekst(0.667))
                && "12.5".equals(TijdConfig.tekst(12.5)), "number text");

        helper.succeed();
    }

    /** The Vadsrijk's dimension type from the registry. */
    static DimensionType type(MinecraftServer server) {
        // getOrThrow fails the test when the guhs:vadsrijk dimension type is not registered.
        return server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                        Identifier.fromNamespaceAndPath("guhs", "vadsrijk")))
                .value();
    }

    /** The Vadsrijk's time of day — the one every sky and rhythm there reads. */
    static long tijdVanDeDag(MinecraftServer server) {
        // floorMod keeps the result in 0..23999 even for negative totals. For example, -1000 gives
        // 23000 and 102_000 gives 6000.
        return Math.floorMod(server.clockManager().getTotalTicks(GuhTime.klok(type(server), server.registryAccess())),
                24_000L);
    }

    static float hemellicht(MinecraftServer server, DimensionType type) {
        float licht = EnvironmentAttributes.SKY_LIGHT_LEVEL.defaultValue();
        for (Holder<Timeline> tijdlijn : type.timelines()) {
            if (tijdlijn.value().attributes().contains(EnvironmentAttributes.SKY_LIGHT_LEVEL)) {
                // Each timeline that carries sky light starts from the previous result, so the
                // order of type.timelines() can change the outcome.
                licht = tijdlijn.value()
                        .createTrackSampler(EnvironmentAttributes.SKY_LIGHT_LEVEL, server.clockManager())
                        .applyTimeBased(licht, cache++);
            }
        }
        return licht;
    }

    // Passed to the track sampler; a fresh value on every sample.
    private static int cache = 1;

    /** The sky is dark when it has dimmed by at least four light levels. */
    static boolean donker(MinecraftServer server, DimensionType type) {
        // The cast truncates. A light of 11.5 gives 3.5, which becomes 3, so the sky is not dark.
        // A light of exactly 11 gives 4, so it is dark.
        return (int) (15.0F - hemellicht(server, type)) >= 4;
    }

    /** The Vadsrijk's day runs its own sun; the overworld's does not move by a tick. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void overworldTijdRaaktVadsrijkNiet(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel vr = Vadsrijk.level(server);
        ServerLevel ow = server.overworld();
        DimensionType type = type(server);

        // The clock exists.
        Holder<WorldClock> klok = VadsrijkTijd.klok(server).orElse(null);
        helper.assertTrue(klok != null, "the clock guhs:vadsrijk is registered");

        // The Vadsrijk's default clock is its own; the overworld keeps its own.
        helper.assertTrue(type.defaultClock().map(h -> h.is(GuhTime.VADSRIJK_KLOK)).orElse(false),
                "the Vadsrijk's default clock is guhs:vadsrijk");
        helper.assertTrue(GuhTime.klok(type, server.registryAccess()).is(GuhTime.VADSRIJK_KLOK),
                "GuhTime picks the Vadsrijk clock for the Vadsrijk type");
        helper.assertTrue(GuhTime.klok(ow).is(WorldClocks.OVERWORLD), "the overworld keeps its own clock");

        // Its sky runs on the Vadsrijk clock; only villager_schedule may run on the overworld's.
        boolean zon = false;
        for (Holder<Timeline> tijdlijn : type.timelines()) {
            // |= keeps zon true once any matching timeline is seen. The check below still runs on
            // every timeline.
            zon |= tijdlijn.is(Identifier.fromNamespaceAndPath("guhs", "vadsrijk_dag"))
                    && tijdlijn.value().clock().is(GuhTime.VADSRIJK_KLOK);
            helper.assertTrue(!tijdlijn.value().clock().is(WorldClocks.OVERWORLD)
                            || tijdlijn.is(Identifier.withDefaultNamespace("villager_schedule")),
                    "no overworld day timeline in the Vadsrijk: " + tijdlijn.getRegisteredName());
        }
        helper.assertTrue(zon, "the Vadsrijk's sun/moon/sky timeline runs on the Vadsrijk clock");

        // `/time set` moves only the clock of the dimension it targets.
        ServerClockManager m = server.clockManager();
        Holder<WorldClock> owKlok = GuhTime.overworldClock(ow);
        // Both times are saved before the try so the finally block can restore them. The tests
        // share one server's clocks.
        long owWas = m.getTotalTicks(owKlok);
        long vrWas = m.getTotalTicks(klok);
        try {
            // 102_000 is four whole days plus 6000. It is a distinctive value, so any change from
            // the overworld commands would show.
            m.setTotalTicks(klok, 102_000L);
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), "time set 18000");
            helper.assertTrue(GuhTime.timeOfDay(ow) == 18_000L,
                    "overworld /time set worked: " + GuhTime.timeOfDay(ow));
            helper.assertTrue(m.getTotalTicks(klok) == 102_000L,
                    "overworld /time set did not touch the Vadsrijk: " + m.getTotalTicks(klok));

            // Even to night: that's still the overworld's own time.
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), "time set night");
            helper.assertTrue(m.getTotalTicks(klok) == 102_000L,
                    "overworld /time set night did not touch the Vadsrijk either");

            long owNu = m.getTotalTicks(owKlok);
            // When the Vadsrijk level is loaded the command runs inside it. Otherwise the command
            // names the clock directly.
            String cmd = vr != null
                    ? "execute in guhs:vadsrijk run time set 13000"
                    : "time of guhs:vadsrijk set 13000";
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), cmd);
            helper.assertTrue(tijdVanDeDag(server) == 13_000L,
                    "/time set of the Vadsrijk moves the Vadsrijk clock: " + tijdVanDeDag(server));
            helper.assertTrue(m.getTotalTicks(owKlok) == owNu, "... and not the overworld clock");
            if (vr != null) {
                // The overworld must not read 13000 here too, which proves GuhTime picks the clock
                // per level.
                helper.assertTrue(GuhTime.timeOfDay(vr) == 13_000L && GuhTime.timeOfDay(ow) != 13_000L,
                        "GuhTime reads the Vadsrijk clock in the Vadsrijk level");
            }
        } finally {
            // This restores both clocks even when an assert throws, so later tests in the batch
            // start from the original times.
            m.setTotalTicks(owKlok, owWas);
            m.setTotalTicks(klok, vrWas);
        }
        helper.succeed();
    }

    /** The rooster and the sky both follow the Vadsrijk clock — night falling at home changes nothing there. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void nachtVolgtVadsrijkKlok(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel ow = server.overworld();
        DimensionType type = type(server);
        ServerClockManager m = server.clockManager();
        Holder<WorldClock> klok = VadsrijkTijd.klok(server).orElseThrow();
        Holder<WorldClock> owKlok = GuhTime.overworldClock(ow);
        long owWas = m.getTotalTicks(owKlok);
        long vrWas = m.getTotalTicks(klok);
        double cWas = TijdConfig.cyclus();
        double dWas = TijdConfig.dagDeel();
        try {
            // Pinning the default 20 minutes with 0.667 day keeps the expected rates fixed. The
            // finally block puts the old config back.
            TijdConfig.zet(20, 0.667, false);

            // Midnight in the Vadsrijk, noon in the overworld.
            m.setTotalTicks(klok, 66_000L);
            m.setTotalTicks(owKlok, 54_000L);
            // The overworld's sky brightness is recomputed only here, so isBrightOutside below
            // reads the clock that was just set.
            ow.updateSkyBrightness();

            helper.assertTrue(Rooster.nachtOp(tijdVanDeDag(server)), "the town schedule says night in the Vadsrijk");
            helper.assertTrue(donker(server, type),
                    "the Vadsrijk sky is dark (timeline on the Vadsrijk clock): sky light "
                            + hemellicht(server, type));
            helper.assertTrue(ow.isBrightOutside() && !Rooster.nachtOp(GuhTime.timeOfDay(ow)),
                    "while the overworld has its noon");

            // In the night half the clock runs at night speed.
            VadsrijkTijd.pas(server);
            // pas sets the rate from the clock's current time of day, so it has to run after every
            // setTotalTicks.
            helper.assertTrue(Math.abs(m.getRate(klok) - VadsrijkTijd.tempo(18_000L, 20, 0.667)) < 1e-5,
                    "night half: night speed " + m.getRate(klok));

            // And the other way around: noon in the Vadsrijk, midnight in the overworld.
            m.setTotalTicks(klok, 54_000L);
            m.setTotalTicks(owKlok, 66_000L);
            ow.updateSkyBrightness();
            helper.assertTrue(!Rooster.nachtOp(tijdVanDeDag(server)) && !donker(server, type),
                    "Vadsrijk noon: day, bright: " + hemellicht(server, type));
            helper.assertTrue(ow.isDarkOutside(), "overworld midnight: dark");
            VadsrijkTijd.pas(server);
            helper.assertTrue(Math.abs(m.getRate(klok) - VadsrijkTijd.tempo(6_000L, 20, 0.667)) < 1e-5,
                    "day half: day speed " + m.getRate(klok));

            // The boundary between the day half and the night half.
            m.setTotalTicks(klok, 59_999L);
            // 59_999 mod 24000 = 11999, the last tick of the day half. Tempo at 0 stands for any
            // day-half tick.
            VadsrijkTijd.pas(server);
            helper.assertTrue(Math.abs(m.getRate(klok) - VadsrijkTijd.tempo(0L, 20, 0.667)) < 1e-5,
                    "11999: still day speed");
            // 60_000 mod 24000 = 12000, the first tick of the night half.
            m.setTotalTicks(klok, 60_000L);
            VadsrijkTijd.pas(server);
            helper.assertTrue(Math.abs(m.getRate(klok) - VadsrijkTijd.tempo(12_000L, 20, 0.667)) < 1e-5,
                    "12000: dusk runs at night speed");

            // Shape and length: 30 minutes, half day half night.
            TijdConfig.zet(30, 0.5, false);
            VadsrijkTijd.pas(server);
            // With 30 minutes split half and half, each 12000-tick half takes 18000 real ticks.
            // The rate is 12000/18000 = 1000/1500 ≈ 0.667.
            helper.assertTrue(Math.abs(m.getRate(klok) - 1000.0 / 1500) < 1e-5, "30 min half/half: " + m.getRate(klok));

            // `zet` jumps the Vadsrijk clock to 13000 for night and 1000 for day — and moving the
            // Vadsrijk's day does not move the overworld's by a tick.
            long owNu = m.getTotalTicks(owKlok);
            // The && short-circuits, so the time is checked only when zet reports success.
            helper.assertTrue(VadsrijkTijd.zet(server, true)
                            && tijdVanDeDag(server) == 13_000L,
                    "zet nacht -> 13000: " + tijdVanDeDag(server));
            helper.assertTrue(Rooster.nachtOp(tijdVanDeDag(server)), "after zet nacht the towns sleep");
            helper.assertTrue(VadsrijkTijd.zet(server, false)
                            && tijdVanDeDag(server) == 1_000L,
                    "zet dag -> 1000: " + tijdVanDeDag(server));
            helper.assertTrue(m.getTotalTicks(owKlok) == owNu, "zet dag/nacht never moves the overworld");
        } finally {
            // The config comes back before pas below, so the restored rate matches the old cycle.
            TijdConfig.zet(cWas, dWas, false);
            m.setTotalTicks(owKlok, owWas);
            m.setTotalTicks(klok, vrWas);
            // Restore the rate to the config it came with.
            VadsrijkTijd.pas(server);
        }
        helper.succeed();
    }

    /**
     * The Vadsrijk's time must survive a save and load: the clock's ticks and its rate come back on
     * the `guhs:vadsrijk` entry.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tijdOpslaanEnLaden(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerClockManager m = server.clockManager();
        Holder<WorldClock> klok = VadsrijkTijd.klok(server).orElseThrow();
        long was = m.getTotalTicks(klok);
        try {
            // An odd time, and the rate that goes with it.
            m.setTotalTicks(klok, 223_777L);
            // 223_777 mod 24000 = 7777, which is in the day half. pas gives the rate that belongs
            // with that time.
            VadsrijkTijd.pas(server);
            float tempo = m.getRate(klok);

            // Encode the clock states with their codec, and read them back.
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());
            Tag tag = PackedClockStates.CODEC.encodeStart(ops, m.packState()).getOrThrow();
            helper.assertTrue(tag.toString().contains("guhs:vadsrijk"),
                    "saved under guhs:vadsrijk: " + tag);

            PackedClockStates terug = PackedClockStates.CODEC.parse(ops, tag).getOrThrow();
            // The map is keyed by the clock holder, so lookup uses the same holder the manager
            // uses.
            ClockState s = terug.clocks().get(klok);
            helper.assertTrue(s != null, "the Vadsrijk clock comes back after loading");
            helper.assertTrue(s.totalTicks() == 223_777L,
                    "its time: " + s.totalTicks());
            // The rate goes through NBT as a float, so a small tolerance is allowed.
            helper.assertTrue(Math.abs(s.rate() - tempo) < 1e-6, "its speed: " + s.rate() + " vs " + tempo);

            // The clock manager is the world's SavedData.
            helper.assertTrue(server.getDataStorage().computeIfAbsent(ServerClockManager.TYPE)
                            == m,
                    "the clock manager is the world's SavedData (world_clocks)");
        } finally {
            m.setTotalTicks(klok, was);
            // Once the old time is back, pas realigns the rate with it.
            VadsrijkTijd.pas(server);
        }
        helper.succeed();
    }
}

package nl.qualero.guhs.feature.vadsrijk.tijd;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;

import nl.qualero.guhs.world.GuhTime;

/**
 * Dag/nacht voor het Vadsrijk via de Vadsrijk-klok: het tempo van de klok wordt per helft
 * (dag {@code [0, DAG_EINDE)}, nacht daarna) zo gezet dat elke helft zijn aandeel van de
 * ingestelde cyclus duurt (zie {@link TijdConfig}).
 */
public final class VadsrijkTijd {
    /** Eén dag-cyclus van de klok in ticks. */
    public static final long DAG = 24_000L;
    /** Het einde van de dag-helft {@code [0, DAG_EINDE)}. */
    public static final long DAG_EINDE = 12_000L;

    /** Ticks per echte minuut. */
    public static final double TICKS_PER_MINUUT = 20.0 * 60.0;

    private VadsrijkTijd() {}

    /** Ligt {@code gameTime} in de dag-helft {@code [0, DAG_EINDE)} van de cyclus? */
    public static boolean dagHelft(long gameTime) {
        // floorMod keeps negative times in [0, DAG), so -1 counts as night.
        return Math.floorMod(gameTime, DAG) < DAG_EINDE;
    }

    /** Kloktempo (klok-ticks per tick) zodat de lopende helft zijn aandeel van de cyclus duurt. */
    public static double tempo(long gameTime, double cyclusMinuten, double dagDeel) {
        double deel = dagHelft(gameTime) ? dagDeel : 1.0 - dagDeel;
        // Each half is 12000 clock ticks. Cycle 20 and share 0.667: day 12000 / 16008 ≈ 0.75,
        // night 12000 / 7992 ≈ 1.50. The clamped share of at least 0.1 per half keeps the divisor
        // positive.
        return 12_000.0 / (deel * cyclusMinuten * TICKS_PER_MINUUT);
    }

    /** Echte ticks die de dag-helft duurt. */
    public static double dagTicks(double cyclusMinuten, double dagDeel) {
        // Tick 0 selects the day half and DAG_EINDE the night half, whatever the current clock.
        return 12_000.0 / tempo(0L, cyclusMinuten, dagDeel);
    }

    /** Echte ticks die de nacht-helft duurt. */
    public static double nachtTicks(double cyclusMinuten, double dagDeel) {
        return 12_000.0 / tempo(DAG_EINDE, cyclusMinuten, dagDeel);
    }

    /** De kloktijd als uur:minuut (tick 0 = 06:00). */
    public static String uur(long klok) {
        long t = Math.floorMod(klok, DAG);
        // Tick 0 is 06:00. Example: 18000 → (18 + 6) % 24 = 00:00. 500 ticks into an hour → 30
        // minutes.
        long uur = (t / 1000L + 6L) % 24L;
        long min = t % 1000L * 60L / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d", uur, min);
    }

    public static Optional<Holder<WorldClock>> klok(MinecraftServer server) {
        // map(h -> h) only widens the element type to Holder<WorldClock>.
        return server.registryAccess().get(GuhTime.VADSRIJK_KLOK).map(h -> h);
    }

    /** Totaal aantal klok-ticks, of -1 zonder klok. */
    public static long nu(MinecraftServer server) {
        return klok(server).map(h -> server.clockManager().getTotalTicks(h)).orElse(-1L);
    }

    public static float gewenstTempo(long klok) {
        // The clock manager keeps its rate as a float.
        return (float) tempo(klok, TijdConfig.cyclus(), TijdConfig.dagDeel());
    }

    /** Zet het kloktempo op het gewenste tempo als het afwijkt. */
    public static void pas(MinecraftServer server) {
        Optional<Holder<WorldClock>> h = klok(server);
        if (h.isEmpty()) return;
        ServerClockManager m = server.clockManager();
        float r = gewenstTempo(m.getTotalTicks(h.get()));
        // The tolerance skips setRate when the rate already matches, which is the usual case on
        // most ticks.
        if (Math.abs(m.getRate(h.get()) - r) > 1e-6f) {
            m.setRate(h.get(), r);
        }
    }

    /** Zet de klok op het begin van de dag of de nacht; false zonder klok. */
    public static boolean zet(MinecraftServer server, boolean nacht) {
        Optional<Holder<WorldClock>> h = klok(server);
        if (h.isEmpty()) return false;
        boolean ok = server.clockManager()
                .moveToTimeMarker(h.get(), nacht ? ClockTimeMarkers.NIGHT : ClockTimeMarkers.DAY);
        // The marker may lie in the other half, so the rate is corrected at once. The result of
        // the move is returned regardless.
        pas(server);
        return ok;
    }
}

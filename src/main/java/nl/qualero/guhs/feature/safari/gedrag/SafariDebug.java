/*
 * Collects per-species counters while measurement mode is on and forces chunks around chosen
 * positions. Callers feed the counters through begon and tik; samenvatting turns them into text
 * lines, and serverTick logs these lines and clears the counters once every 1200 server ticks.
 * Counter state is static and shared. The methods that read or change it are synchronized on the
 * class. The commands switch labels and measuring on and off, print the summary on demand, and add
 * watchers or remove them all. STRALEN keeps the radius each watcher was forced with, so that wis
 * can unforce exactly the same squares of chunks.
 */
package nl.qualero.guhs.feature.safari.gedrag;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.safari.BezigheidGoal;
import nl.qualero.guhs.feature.safari.Safari;

import org.slf4j.Logger;

/**
 * Debugmiddelen voor de dieren van het park: labels, een meetmodus met samenvattingen per minuut,
 * en waarnemers die de chunks rond een positie geforceerd geladen houden. Commando's onder
 * {@code /guhs safari debug dieren|meet|nu|wis} en {@code /guhs safari debug waarnemer <pos> [r]}.
 *
 * <p><b>Meten.</b> Elke minuut per soort één logregel: percentage slapend, percentage bezig,
 * gelopen afstand per dier per minuut, begonnen en mislukte bezigheden en gestarte acties.
 */
public final class SafariDebug {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Naamlabels op de dieren aan/uit. */
    public static volatile boolean labels = false;

    /** Posities waarrond chunks geforceerd geladen zijn. */
    public static final List<BlockPos> WAARNEMERS = new ArrayList<>();

    /** Chunkstraal waarmee elke waarnemer geforceerd is. */
    private static final Map<BlockPos, Integer> STRALEN = new HashMap<>();

    /** Meetmodus: elke minuut een logregel met de samenvatting. */
    public static volatile boolean meten = false;

    /** Metingen van één soort. */
    public static final class Stat {
        /**
         * Counts only successful starts, one per goal kind. Printed as an EnumMap, so entries
         * appear in enum order.
         */
        public final EnumMap<BezigheidGoal.Soort, Integer> begonnen = new EnumMap<>(BezigheidGoal.Soort.class);
        public int mislukt;
        public int ticks; // tikken geobserveerd = dier-minuten * 1200
        public int slaapTicks;
        public int actieveTicks; // niet slapend en bezig
        public double afstand;
        /** Gestarte acties, op naam. */
        public final Map<String, Integer> acties = new TreeMap<>();
        /**
         * Holds the distinct animal ids seen. Its size is the n used to average distance and time
         * per animal.
         */
        public final Set<Integer> dieren = new HashSet<>();
    }

    /**
     * TreeMap, so summary lines come out sorted by species name.
     */
    public static final Map<String, Stat> STATS = new TreeMap<>();

    private static Stat stat(String soort) {
        return STATS.computeIfAbsent(soort, s -> new Stat());
    }

    /** Registreert een begonnen of mislukte bezigheid. */
    public static synchronized void begon(String soort, BezigheidGoal.Soort s,
            boolean ok, String actie) {
        // While measuring is off, calls are dropped and STATS stays as it was.
        if (!meten) {
            return;
        }
        Stat st = stat(soort);
        // A start counts as begun only when ok is true and s is non-null. Every other case counts
        // as mislukt, including ok with a null kind. Empty action names are not tallied.
        if (ok && s != null) {
            st.begonnen.merge(s, 1, Integer::sum);
            if (!actie.isEmpty()) {
                st.acties.merge(actie, 1, Integer::sum);
            }
        } else {
            st.mislukt++;
        }
    }

    /** Eén tick van één dier. */
    public static synchronized void tik(String soort, int id, double afstand,
            boolean slaapt, boolean bezig) {
        if (!meten) {
            return;
        }
        Stat st = stat(soort);
        st.ticks++;
        st.dieren.add(id);
        st.afstand += afstand;
        // Sleep takes priority over busy, so a tick in which the animal is both asleep and busy
        // counts only as sleep. This keeps slaap% plus bezig% at or below 100.
        if (slaapt) {
            st.slaapTicks++;
        } else if (bezig) {
            st.actieveTicks++;
        }
    }

    /**
     * Ligt deze positie binnen {@code r} blokken van een waarnemer? Alleen in het echte park.
     */
    public static boolean waarnemer(ServerLevel level, double x, double y, double z, double r) {
        // Compares the squared distance to the block centre with r squared, which avoids a square
        // root. Example: a watcher at (0,64,0) has centre (0.5,64.5,0.5); the point (3.5,64.5,0.5)
        // is 9 away squared, so with r=3 it counts as seen.
        if (WAARNEMERS.isEmpty() || !Safari.echt(level)) {
            return false;
        }
        for (BlockPos p : WAARNEMERS) {
            if (p.distToCenterSqr(x, y, z) <= r * r) {
                return true;
            }
        }
        return false;
    }

    /** Samenvatting van de lopende meting, per soort. */
    public static synchronized List<String> samenvatting() {
        List<String> uit = new ArrayList<>();
        for (Map.Entry<String, Stat> e : STATS.entrySet()) {
            Stat st = e.getValue();
            // n is at least 1, so a species with no recorded ids cannot cause a division by zero.
            int n = Math.max(1, st.dieren.size());
            // ticks zijn dier-tikken; gemiddeld per dier, dan naar minuten.
            double minuten = Math.max(1, st.ticks) / (20.0 * n) / 60.0;
            uit.add(String.format(Locale.ROOT,
                    "%-18s n=%d slaap=%d%% bezig=%d%% gelopen=%.1f blok/dier/min begonnen=%s mislukt=%d acties=%s",
                    e.getKey(), st.dieren.size(),
                    100 * st.slaapTicks / Math.max(1, st.ticks),
                    100 * st.actieveTicks / Math.max(1, st.ticks),
                    st.afstand / n / Math.max(1.0E-6, minuten),
                    st.begonnen, st.mislukt, st.acties));
        }
        return uit;
    }

    public static synchronized void wisStats() {
        STATS.clear();
    }

    /**
     * Iedere minuut de samenvatting naar de log en de metingen leeg.
     */
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only on ticks that are multiples of 1200, which is one minute at 20 ticks per
        // second. When nothing was measured, no log is written. The counters are cleared after
        // logging, so each block of lines covers only the past minute.
        if (!meten || server.getTickCount() % 1200 != 0 || STATS.isEmpty()) {
            return;
        }
        LOGGER.info("Safari debug: one minute of animals ({} species)", STATS.size());
        for (String r : samenvatting()) {
            LOGGER.info("  {}", r);
        }
        wisStats();
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("safari")
                        .then(Commands.literal("debug")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("dieren").executes(ctx -> {
                                    labels = !labels;
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Safari debug labels: " + (labels ? "aan" : "uit")), false);
                                    return 1;
                                }))
                                .then(Commands.literal("meet").executes(ctx -> {
                                    // Toggling always clears the counters, whether measuring is
                                    // switched on or off.
                                    meten = !meten;
                                    wisStats();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Safari debug meten: " + (meten ? "aan (elke minuut in de log)" : "uit")), false);
                                    return 1;
                                }))
                                .then(Commands.literal("nu").executes(ctx -> {
                                    // Prints the counters without clearing them. The next minute's
                                    // log still includes this data.
                                    for (String r : samenvatting()) {
                                        ctx.getSource().sendSuccess(() -> Component.literal(r), false);
                                    }
                                    return 1;
                                }))
                                .then(Commands.literal("waarnemer")
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(ctx -> waarnemer(ctx.getSource().getServer(),
                                                        BlockPosArgument.getBlockPos(ctx, "pos"), 3))
                                                .then(Commands.argument("r", IntegerArgumentType.integer(0, 8))
                                                        .executes(ctx -> waarnemer(ctx.getSource().getServer(),
                                                                BlockPosArgument.getBlockPos(ctx, "pos"),
                                                                IntegerArgumentType.getInteger(ctx, "r"))))))
                                .then(Commands.literal("wis").executes(ctx -> {
                                    // Each watcher is unforced with its stored radius, falling
                                    // back to 3. After that the lists, flags and counters are
                                    // reset, even when no level is available.
                                    ServerLevel level = Safari.level(ctx.getSource().getServer());
                                    if (level != null) {
                                        for (BlockPos p : WAARNEMERS) {
                                            forceer(level, p, STRALEN.getOrDefault(p, 3), false);
                                        }
                                    }
                                    WAARNEMERS.clear();
                                    STRALEN.clear();
                                    meten = false;
                                    labels = false;
                                    wisStats();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Safari debug uit"), false);
                                    return 1;
                                })))));
    }

    /**
     * Returns 0 when Safari.level gives null, so the command fails and nothing is recorded. The
     * command passes r as 3 by default, or a value from 0 to 8. Adding the same position again
     * appends another list entry, and STRALEN keeps the largest radius so that unforcing covers
     * the widest square.
     */
    private static int waarnemer(MinecraftServer server, BlockPos p, int r) {
        ServerLevel level = Safari.level(server);
        if (level == null) {
            return 0;
        }
        WAARNEMERS.add(p.immutable());
        STRALEN.merge(p.immutable(), r, Math::max);
        forceer(level, p, r, true);
        return 1;
    }

    private static void forceer(ServerLevel level, BlockPos p, int r, boolean aan) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so block x=-1 lies in chunk -1. The loops cover (2r+1)² chunks: 49
        // for r=3, and only the containing chunk for r=0.
        int cx = p.getX() >> 4;
        int cz = p.getZ() >> 4;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                level.setChunkForced(x, z, aan);
            }
        }
    }

    /**
     * Has only static members, so the class is never instantiated.
     */
    private SafariDebug() {
    }
}

/*
 * Reads and sets time per dimension. Each level resolves to a world clock: its dimension type's
 * default clock, or else the overworld clock. On the server, the clock manager's total ticks for
 * that clock are the time. timeOfDay, day and celestialAngle all derive from dayTime, using a
 * 24000-tick day.
 */
package nl.qualero.guhs.world;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import nl.qualero.guhs.Guhs;

/**
 * De tijd zoals een dimensie hem kent. Elke dimensie loopt op haar eigen klok (het Vadsrijk op
 * {@link #VADSRIJK_KLOK}, de rest op die van de bovenwereld); een dag duurt 24000 ticks.
 */
public final class GuhTime {

    /** De eigen klok van het Vadsrijk. */
    public static final ResourceKey<WorldClock> VADSRIJK_KLOK = ResourceKey.create(Registries.WORLD_CLOCK, Guhs.id("vadsrijk"));

    /** Zoveel ticks duurt een dag. */
    public static final long DAG = 24_000L;

    private GuhTime() {}

    /** De klok van dit dimensietype: zijn eigen, anders die van de bovenwereld. */
    public static Holder<WorldClock> klok(DimensionType type, RegistryAccess access) {
        // The overworld clock is looked up only when the type has no default clock, and getOrThrow
        // fails if the registry lacks it.
        return type.defaultClock().orElseGet(() -> access.lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD));
    }

    /** De klok van dit level. */
    public static Holder<WorldClock> klok(Level level) {
        return klok(level.dimensionType(), level.registryAccess());
    }

    /** De klok van de bovenwereld. */
    public static Holder<WorldClock> overworldClock(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
    }

    /** Alle ticks op de klok van dit level sinds het begin. */
    public static long dayTime(Level level) {
        if (level instanceof ServerLevel sl) {
            // On the server the clock manager is the source; any other Level, such as a client
            // level, falls back to its own getDayTime.
            return sl.getServer().clockManager().getTotalTicks(klok(level));
        }
        return level.getDayTime();
    }

    /** Zet de klok van dit level. */
    public static void setDayTime(ServerLevel level, long ticks) {
        // This sets the clock itself, so every level that resolves to the same clock moves along
        // with it.
        level.getServer().clockManager().setTotalTicks(klok(level), ticks);
    }

    /** De tijd van de dag, 0 tot 23999 (0 is zonsopgang, 6000 middag). */
    public static long timeOfDay(Level level) {
        // floorMod keeps negative totals in range: -1000 gives 23000.
        return Math.floorMod(dayTime(level), DAG);
    }

    /** Welke dag het is, vanaf 0. */
    public static long day(Level level) {
        // floorDiv rounds toward minus infinity, so tick -1 is on day -1, not day 0.
        return Math.floorDiv(dayTime(level), DAG);
    }

    /** De stand van zon en maan, 0 tot 1 (0 is middag, 0.5 middernacht). */
    public static float celestialAngle(Level level) {
        // The time is shifted by a quarter day so that tick 6000 gives 0, then eased. At 18000, d
        // = 0.5 and e = 0.5, giving (1.0 + 0.5) / 3 = 0.5. At tick 0, d = 0.75 and the angle is
        // about 0.785.
        double d = Mth.frac(timeOfDay(level) / (double) DAG - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }
}

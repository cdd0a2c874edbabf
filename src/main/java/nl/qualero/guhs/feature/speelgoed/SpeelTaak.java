/*
 * Gives a base for mob play tasks that a subclass completes by implementing speel. tick ends the
 * task when the mob dies or speel returns false. stop halts navigation. loopNaar walks the mob
 * towards a target and tracks whether it is still getting closer. vast reports when it has gone
 * too long without getting closer, so a subclass can give up on a target it cannot reach.
 */
package nl.qualero.guhs.feature.speelgoed;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.huisje.KlusTaak;

/**
 * Een speeltaak: een mob loopt naar een speeltje en speelt ermee. Een taak geeft in
 * {@link #speel} {@code true} zolang hij doorgaat.
 */
public abstract class SpeelTaak implements KlusTaak {

    /** Zoveel tikken zonder voortgang op weg ernaartoe, en de mob zit vast. */
    static final int VAST_NA = 100;

    /**
     * The mob doing the task; its navigation is driven by loopNaar and stopped by stop.
     */
    protected final Mob mob;
    protected final ServerLevel level;
    /**
     * Counts consecutive loopNaar calls without progress. It is reset only when a new best
     * distance is reached.
     */
    private int zonderVoortgang;
    /**
     * Starts at MAX_VALUE so the first loopNaar call always counts as progress and sets a real
     * best distance.
     */
    private double besteAfstand = Double.MAX_VALUE;

    protected SpeelTaak(Mob mob, ServerLevel level) {
        this.mob = mob;
        this.level = level;
    }

    /** Eén tik spelen; {@code false} beëindigt de taak. */
    protected abstract boolean speel();

    @Override
    public boolean tick() {
        // The short-circuit means speel is never called once the mob is dead. In that case, or
        // when speel returns false, tick returns true.
        return !mob.isAlive() || !speel();
    }

    @Override
    public void stop() {
        // Called when the task ends, so the mob does not keep walking a leftover path.
        mob.getNavigation().stop();
    }

    /** Loopt naar het doel; {@code true} zodra de mob binnen {@code dichtbij} blokken is. */
    protected boolean loopNaar(Vec3 doel, double snelheid, double dichtbij) {
        // Straight-line distance, so a target behind a wall can still read as close.
        double afstand = mob.position().distanceTo(doel);
        if (afstand <= dichtbij) {
            mob.getNavigation().stop();
            return true;
        }
        // Progress is any step closer than the best distance so far.
        if (afstand < besteAfstand - 0.1) {
            // A step only counts when it beats the best distance by more than 0.1 blocks. Going
            // from 5.0 to 4.95 counts as no progress, so jitter does not reset the counter.
            besteAfstand = afstand;
            zonderVoortgang = 0;
        } else {
            // This counter advances only while loopNaar is being called, so ticks spent playing in
            // place do not make the mob count as stuck.
            zonderVoortgang++;
        }
        // A new path is requested only when the previous one has finished, so the path is not
        // recomputed every tick.
        if (mob.getNavigation().isDone()) mob.getNavigation().moveTo(doel.x, doel.y, doel.z, snelheid);
        return false;
    }

    /** Komt de mob al een tijd niet dichterbij? */
    protected boolean vast() {
        // Strictly greater than VAST_NA, so it takes 101 consecutive calls without progress to
        // count as stuck.
        return zonderVoortgang > VAST_NA;
    }
}

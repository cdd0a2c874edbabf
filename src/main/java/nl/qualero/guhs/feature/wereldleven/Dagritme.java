/*
 * Gives the day part for an entity and the day number for a level. A per-entity override in
 * TEST_DAGDEEL beats both the clock and the fixed-time check.
 */
package nl.qualero.guhs.feature.wereldleven;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.knus.Dagdeel;

/**
 * Het dagritme van de wereld: welk deel van de dag het is voor een wezen, en de hoeveelste dag.
 * In een wereld zonder dag en nacht is er geen dagdeel.
 */
public final class Dagritme {

    /** Voor tests: een vast dagdeel per wezen, dat voorgaat op de klok. */
    public static final Map<UUID, Dagdeel> TEST_DAGDEEL = new ConcurrentHashMap<>();

    private Dagritme() {}

    /** Het dagdeel voor dit wezen, of null in een wereld zonder dagritme. */
    @Nullable
    public static Dagdeel dagdeel(Entity e) {
        // Checked before the dimension, so a test can force a day part even where time stands
        // still.
        Dagdeel test = TEST_DAGDEEL.get(e.getUUID());
        if (test != null) return test;
        Level level = e.level();
        // Dimensions with fixed time have no day part and give null.
        if (level.dimensionType().hasFixedTime()) return null;
        return Dagdeel.huidig(level);
    }

    /** De hoeveelste dag het is in deze wereld (vanaf 0). */
    public static long ritmeDag(Level level) {
        // A day is 24000 ticks. floorDiv rounds down, so 23999 gives 0, 24000 gives 1, and a
        // negative time such as -1 gives -1 instead of 0.
        return Math.floorDiv(level.getDayTime(), 24000L);
    }
}

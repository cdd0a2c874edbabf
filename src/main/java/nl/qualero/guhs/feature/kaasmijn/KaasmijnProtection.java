/*
 * Reports a block position as protected only when it lies inside one of the boxes in TEST_AREAS;
 * the level argument is never looked at.
 */
package nl.qualero.guhs.feature.kaasmijn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bescherming van de kaasmijn: binnen een beschermd gebied kan niemand bouwen of breken. De code bevat
 * alleen de gebieden die tests hier neerzetten ({@link #TEST_AREAS}).
 */
public final class KaasmijnProtection {

    /** Gebieden die tests tijdelijk beschermen; ze halen ze zelf weer weg. */
    public static final List<AABB> TEST_AREAS = new CopyOnWriteArrayList<>();

    private KaasmijnProtection() {}

    /** Is deze plek beschermd? */
    public static boolean protectedAt(Level level, BlockPos pos) {
        // The copy-on-write list lets tests add and remove boxes while a check iterates over a
        // stable snapshot.
        for (AABB box : TEST_AREAS) {
            // Only the block's center point is tested, so pos (0,0,0) checks (0.5,0.5,0.5) and a
            // box has to cover the middle of a block.
            if (box.contains(Vec3.atCenterOf(pos))) return true;
        }
        return false;
    }
}

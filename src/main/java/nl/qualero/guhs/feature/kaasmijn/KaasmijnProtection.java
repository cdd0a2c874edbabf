package nl.qualero.guhs.feature.kaasmijn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Bescherming van de kaasmijn: binnen een beschermd gebied kan niemand bouwen of breken. De code bevat
 * alleen de gebieden die tests hier neerzetten ({@link #TEST_AREAS}).
 */
public final class KaasmijnProtection {

    /** Gebieden die tests tijdelijk beschermen; ze halen ze zelf weer weg. */
    public static final List<BoundingBox> TEST_AREAS = new CopyOnWriteArrayList<>();

    private KaasmijnProtection() {}

    /** Is deze plek beschermd? */
    public static boolean protectedAt(Level level, BlockPos pos) {
        for (BoundingBox box : TEST_AREAS) {
            if (box.isInside(pos)) return true;
        }
        return false;
    }
}

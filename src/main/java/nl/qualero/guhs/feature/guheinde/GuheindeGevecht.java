/*
 * Keeps one fight object per server level in a weak map, so the map entry can be collected
 * together with a level that is no longer referenced elsewhere. The fight's center is found from
 * the height map above the world origin.
 */
package nl.qualero.guhs.feature.guheinde;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** Het gevecht in het Guheinde: het speelt zich af rond het midden van het eiland, boven (0, 0). */
public final class GuheindeGevecht {
    private static final Map<ServerLevel, GuheindeGevecht> PER_WERELD = new WeakHashMap<>();

    private final ServerLevel level;

    private GuheindeGevecht(ServerLevel level) {
        this.level = level;
    }

    /** Het gevecht van deze wereld. */
    public static GuheindeGevecht of(ServerLevel level) {
        // WeakHashMap is not thread-safe, so lookup and insert happen together under one lock.
        synchronized (PER_WERELD) {
            return PER_WERELD.computeIfAbsent(level, GuheindeGevecht::new);
        }
    }

    /** Het midden van het gevecht: de bovenkant van het eiland boven (0, 0). */
    public BlockPos center() {
        // MOTION_BLOCKING_NO_LEAVES gives the position just above the highest motion-blocking,
        // non-leaf block at x=0, z=0.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.ZERO);
    }
}

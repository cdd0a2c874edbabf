package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/**
 * Vaste plekken van de Zone 9-bazen. De punten komen uit
 * {@link Z9WereldPlekken}; kent die ze niet, dan geldt de reserve.
 */
public final class Z9BazenPlekken {

    /** Middelpunt van de wolfarena. */
    public static final BlockPos WOLF = plek(new BlockPos(5792, 102, -1240), "z9_03_veldbaas",
            "z9_bigguhs_veldbaas");

    /** De duikplek bij de wolfarena. */
    public static final BlockPos DUIK = plek(new BlockPos(5797, 102, -1260), "z9_03_wolf_duik",
            "z9_bigguhs_wolf_duik");

    /**
     * Passed to the wolf arena in Z9BazenRegistry.
     */
    public static final int WOLF_STRAAL = 13;

    private Z9BazenPlekken() {}

    /** Het eerste bekende kaartpunt van de ids, anders de reserve. */
    private static BlockPos plek(BlockPos reserve, String... ids) {
        // The ids are tried in order and the first known map point wins.
        for (String id : ids) {
            BlockPos b = Z9WereldPlekken.plek(id);
            if (b != null) return b;
        }
        return reserve;
    }

    /**
     * De plek op grondhoogte (motion-blocking zonder bladeren) als de plek
     * geladen is en die hoogte hoogstens 24 blokken van de aangegeven Y ligt;
     * anders de plek zelf.
     */
    public static BlockPos opDeGrond(@Nullable ServerLevel sl, BlockPos b) {
        // Returns the point unchanged when there is no level or the position is not loaded.
        if (sl == null || !sl.isLoaded(b)) return b;
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                b.getX(), b.getZ());
        // A height at or just above the level floor means the column is empty and is ignored. For
        // a Y of 102, ground at 110 gives 110, but ground at 130 is 28 away and keeps 102.
        return y > sl.getMinY() + 1 && Math.abs(y - b.getY()) <= 24 ? b.atY(y) : b;
    }

    /**
     * Zoekt van vier blokken boven tot vijf blokken onder de positie het
     * eerste blok met vaste grond eronder en vrije ruimte erin; anders de
     * positie zelf.
     */
    public static Vec3 opVloer(
            ServerLevel sl, Vec3 v) {
        // Goes from top to bottom, ten positions, so the highest matching floor wins.
        for (int dy = 4; dy >= -5; dy--) {
            BlockPos b = BlockPos.containing(v.x, v.y + dy, v.z);
            if (!sl.getBlockState(b.below()).getCollisionShape(sl, b.below()).isEmpty()
                    && sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()) {
                // X and Z are kept; Y becomes the whole block Y, so any fraction is dropped.
                return new Vec3(v.x, b.getY(), v.z);
            }
        }
        return v;
    }
}

package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/** Arena-plekken: reus, draak en pensionkamer 3.
 *  Vaste coördinaten + [Z8WereldPlekken]-override; het spawnpunt zakt naar de grond. */
public final class Z8BazenPlekken {

    /** Midden van de reus-arena. */
    public static final BlockPos REUS = plek("z8_reus", new BlockPos(5140, 84, -770));
    /** Midden van de draak-arena. */
    public static final BlockPos DRAAK = plek("z8_draak", new BlockPos(5236, 74, -726));
    /** Pensionkamer 3. */
    public static final BlockPos KAMER3 = plek("z8_pension_kamer3", new BlockPos(5338, 74, -766));

    public static final int REUS_STRAAL = 24;
    public static final int DRAAK_STRAAL = 19;

    private Z8BazenPlekken() {}

    /**
     * The override is read once, when the class loads; later changes to ALLE are not seen.
     */
    private static BlockPos plek(String id, BlockPos reserve) {
        BlockPos b = Z8WereldPlekken.ALLE.get(id);
        return b != null ? b : reserve;
    }

    /** Zakt het spawnpunt naar de grond als die geladen is en binnen 24 blokken hoogte ligt;
     *  anders blijft het punt zoals het is. */
    public static BlockPos opDeGrond(@Nullable ServerLevel sl, BlockPos b) {
        // An unloaded position keeps its original height, so the heightmap is never read for an
        // unloaded chunk.
        if (sl == null || !sl.isLoaded(b)) return b;
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ());
        // A height at or just above the world floor means an empty column and is ignored. For
        // example, b at y 84 with ground at 70 moves to 70, but ground at 55 leaves it at 84.
        return y > sl.getMinY() + 1 && Math.abs(y - b.getY()) <= 24 ? b.atY(y) : b;
    }
}

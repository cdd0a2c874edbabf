package nl.qualero.guhs.feature.vadsrijk.verbind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <p>Werkt de verbindingsvorm bij van hekken, tralies, muren en hekpoorten die met code geplaatst worden.</p>
 *
 * <p>Deze blokken halen de vorm van hun verbindingen uit hun buren. Wie ze plaatst zonder vormupdates, moet die
 * vorm zelf uitrekenen, voor het blok zelf en voor zijn buren.</p>
 */
public final class Verbind {
    private Verbind() {
    }

    /** Of deze staat een hek, tralie, muur of hekpoort is. */
    public static boolean verbindt(BlockState staat) {
        Block blok = staat.getBlock();
        // Fence gates are not CrossCollisionBlocks, so they are listed separately.
        return blok instanceof CrossCollisionBlock || blok instanceof WallBlock || blok instanceof FenceGateBlock;
    }

    /**
     * De vorm die dit blok hier krijgt volgens zijn huidige buren; andere blokken blijven onveranderd.
     */
    public static BlockState vorm(LevelAccessor level, BlockPos plek, BlockState staat) {
        return verbindt(staat) ? Block.updateFromNeighbourShapes(staat, level, plek) : staat;
    }

    /**
     * Werkt de vorm bij van alle zes buren die verbinden, als die verandert.
     */
    public static void buren(Level level, BlockPos plek) {
        // All six directions are checked, including up and down, because the post of a wall
        // depends on the block above it.
        for (Direction richting : Direction.values()) {
            BlockPos buur = plek.relative(richting);
            BlockState staat = level.getBlockState(buur);
            if (verbindt(staat)) {
                BlockState nieuw = Block.updateFromNeighbourShapes(staat, level, buur);
                // Block states are shared instances, so identity comparison is enough. Unchanged
                // neighbours are not set again.
                if (nieuw != staat) {
                    // UPDATE_KNOWN_SHAPE stops the level from cascading shape updates further.
                    // Only the direct neighbours are updated.
                    level.setBlock(buur, nieuw, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    /**
     * Zet een blok met zijn verbindingsvorm. Staat {@link Block#UPDATE_KNOWN_SHAPE} in {@code flags},
     * dan worden daarna ook de buren bijgewerkt.
     */
    public static void zet(Level level, BlockPos plek, BlockState staat, int flags) {
        level.setBlock(plek, vorm(level, plek, staat), flags);
        // Without this flag, the level already updates the neighbour shapes itself during
        // setBlock.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) != 0) {
            buren(level, plek);
        }
    }

    /**
     * Werkt de vorm bij van alle verbindende blokken tussen deze hoeken (inclusief). Retourneert het aantal
     * gewijzigde blokken.
     */
    public static int gebied(Level level, BlockPos hoek1, BlockPos hoek2) {
        int stootpogingen = 0;
        // betweenClosed reuses a single mutable position. It is read here, but it must be copied
        // before it is stored.
        for (BlockPos plek : BlockPos.betweenClosed(hoek1, hoek2)) {
            BlockState staat = level.getBlockState(plek);
            if (!verbindt(staat)) {
                continue;
            }
            // This is a single pass in iteration order. Each block is shaped from its neighbours
            // as they stand at that moment.
            BlockState nieuw = Block.updateFromNeighbourShapes(staat, level, plek);
            if (nieuw != staat) {
                level.setBlock(plek.immutable(), nieuw, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                stootpogingen++;
            }
        }
        // Only blocks whose state actually changed are counted. An area with nothing to fix
        // returns 0.
        return stootpogingen;
    }
}

/*
 * Finds a rectangular grillkool frame that surrounds an air opening and fills it with portal
 * blocks. The frame is one block thick and stands in the X or the Z plane. findEmptyShape tries
 * both axes, and zoek walks from the start cell down and then left to the bottom-left corner.
 * There it measures width and height and checks every inside cell for air and every border cell
 * for grillkool. The resulting immutable shape keeps the axis, corner and size, and
 * createPortalBlocks writes portal into exactly those cells.
 */
package nl.qualero.guhs.feature.barbecuether;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Een kader van grillkool rond een open gat, staand langs x of langs z: het gat is 2 tot 21 blokken
 * breed en 3 tot 21 hoog, zoals bij een Netherportaal.
 */
public final class GrillPortalShape {

    /**
     * Size limits of the opening itself in blocks, with the border excluded.
     */
    static final int MIN_BREED = 2;
    static final int MIN_HOOG = 3;
    static final int MAX = 21;

    private final Direction.Axis as;
    /** Het blok linksonder in het gat. */
    private final BlockPos onder;
    private final int breed;
    private final int hoog;

    private GrillPortalShape(Direction.Axis as, BlockPos onder, int breed, int hoog) {
        this.as = as;
        this.onder = onder;
        this.breed = breed;
        this.hoog = hoog;
    }

    /** Het lege gat van een heel kader rond {@code pos}, eerst langs x, dan langs z. */
    public static Optional<GrillPortalShape> findEmptyShape(LevelAccessor level, BlockPos pos) {
        // X is tried first, so a start cell that lies in a valid frame on both axes always gets
        // the X frame.
        for (Direction.Axis as : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
            GrillPortalShape vorm = zoek(level, pos, as);
            if (vorm != null) return Optional.of(vorm);
        }
        return Optional.empty();
    }

    private static GrillPortalShape zoek(LevelAccessor level, BlockPos pos, Direction.Axis as) {
        if (!leeg(level.getBlockState(pos))) return null;
        // Right is the positive direction along the axis, so the width grows toward +X or +Z from
        // the corner.
        Direction rechts = Direction.fromAxisAndDirection(as, Direction.AxisDirection.POSITIVE);
        Direction links = rechts.getOpposite();
        // Down to the bottom of the opening, then left to its first column.
        BlockPos p = pos;
        // Starting two cells above the bottom of the opening, this loop steps down twice and stops
        // where the block below is no longer air; that block must then be grillkool. The MAX cap
        // stops a walk down an open shaft.
        for (int i = 0; i < MAX && leeg(level.getBlockState(p.below())); i++) p = p.below();
        if (!kool(level.getBlockState(p.below()))) return null;
        // The same capped walk to the left; the first non-air block past the last empty column
        // must be grillkool, or this axis is rejected.
        for (int i = 0; i < MAX && leeg(level.getBlockState(p.relative(links))); i++) p = p.relative(links);
        if (!kool(level.getBlockState(p.relative(links)))) return null;
        BlockPos onder = p;
        int breed = 0;
        while (breed <= MAX && leeg(level.getBlockState(onder.relative(rechts, breed)))) breed++;
        if (breed < MIN_BREED || breed > MAX || !kool(level.getBlockState(onder.relative(rechts, breed)))) return null;
        int hoog = 0;
        while (hoog <= MAX && leeg(level.getBlockState(onder.above(hoog)))) hoog++;
        if (hoog < MIN_HOOG || hoog > MAX) return null;
        // The whole opening must be empty, with grillkool all round it.
        for (int x = 0; x < breed; x++) {
            if (!kool(level.getBlockState(onder.relative(rechts, x).below()))
                    || !kool(level.getBlockState(onder.relative(rechts, x).above(hoog)))) return null;
            for (int y = 0; y < hoog; y++) {
                if (!leeg(level.getBlockState(onder.relative(rechts, x).above(y)))) return null;
            }
        }
        // The left and right border blocks next to each row of the opening.
        for (int y = 0; y < hoog; y++) {
            if (!kool(level.getBlockState(onder.relative(links).above(y)))
                    || !kool(level.getBlockState(onder.relative(rechts, breed).above(y)))) return null;
        }
        return new GrillPortalShape(as, onder, breed, hoog);
    }

    private static boolean leeg(BlockState s) {
        // Only air counts as empty, so any other block, even a replaceable one such as grass,
        // blocks the frame.
        return s.isAir();
    }

    private static boolean kool(BlockState s) {
        return s.is(BarbecuetherFeature.GRILLKOOL.get());
    }

    /** Vult het gat met portaal. */
    public void createPortalBlocks(LevelAccessor level) {
        // Covers offsets 0 to breed-1 along the positive axis and 0 to hoog-1 upward, which is
        // exactly the opening; UPDATE_ALL notifies neighbours and clients for every block.
        Direction rechts = Direction.fromAxisAndDirection(as, Direction.AxisDirection.POSITIVE);
        BlockState portaal = BarbecuetherFeature.BARBECUETHER_PORTAAL.get().defaultBlockState();
        for (int x = 0; x < breed; x++) {
            for (int y = 0; y < hoog; y++) {
                level.setBlock(onder.relative(rechts, x).above(y), portaal, Block.UPDATE_ALL);
            }
        }
    }
}

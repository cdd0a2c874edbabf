/*
 * Builds a small hiding spot around a given centre: stacks of mossy cobblestone and andesite, two
 * spruces with persistent leaves, and a hay block. Each piece is placed on the ground of its own
 * column, found through the heightmap. The method counts every block it places and returns that
 * count in a summary line.
 */
package nl.qualero.guhs.feature.guhwinter.plein;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * De schuilplek van Ozovad: rotsen van bemost keien en andesiet, twee sparren en een hooiblok.
 */
final class GuhwinterVerstop {
    private GuhwinterVerstop() {}

    /**
     * Leaves are ignored by this heightmap, so a returned position sits on solid ground even under
     * foliage, not on top of the leaves.
     */
    private static BlockPos grond(ServerLevel level, int x, int z) {
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** Bouwt de schuilplek rond midden, telkens op de grond. */
    static String bouw(ServerLevel level, BlockPos midden) {
        int n = 0;
        // {dx, dz, hoogte} ten opzichte van 't midden
        int[][] rotsen = {{-1, -2, 2}, {0, -2, 2}, {1, -2, 1}, {-2, -1, 1}, {2, -2, 1}, {-1, -3, 1}};
        for (int[] r : rotsen) {
            BlockPos p = grond(level, midden.getX() + r[0], midden.getZ() + r[1]);
            for (int dy = 0; dy < r[2]; dy++) {
                // The material alternates on the parity of dx plus dy. Java's % keeps the sign, so
                // for dx = -1 and dy = 0 the remainder is -1, which gives andesite, and for dy = 1
                // it is 0, which gives mossy cobblestone.
                BlockState s = ((r[0] + dy) % 2 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.ANDESITE).defaultBlockState();
                level.setBlock(p.above(dy), s, 3);
                n++;
            }
        }
        // twee sparren
        for (int[] b : new int[][]{{-3, 0}, {3, -1}}) {
            BlockPos p = grond(level, midden.getX() + b[0], midden.getZ() + b[1]);
            BlockState stam = Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            BlockState blad = Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
            for (int dy = 0; dy < 4; dy++) {
                level.setBlock(p.above(dy), stam, 3);
                n++;
            }
            for (int dy = 1; dy <= 5; dy++) {
                // The leaf radius is 2 for layers 1 and 2, 1 for layers 3 and 4, and 0 for the tip
                // at layer 5.
                int r = dy <= 2 ? 2 : dy <= 4 ? 1 : 0;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Each layer is a diamond, widened by one on odd layers. At dy 1 the limit
                        // is 3, so (2,1) is kept and the corner (2,2) is dropped.
                        if (Math.abs(dx) + Math.abs(dz) > r + (dy % 2)) continue;
                        // The trunk fills dy 0 to 3, so the centre gets a leaf only from dy 4
                        // upward.
                        if (dx == 0 && dz == 0 && dy < 4) continue;
                        BlockPos q = p.offset(dx, dy, dz);
                        // Leaves go only into air, so nothing already standing is overwritten, and
                        // n counts only the leaves actually placed.
                        if (level.getBlockState(q).isAir()) {
                            level.setBlock(q, blad, 3);
                            n++;
                        }
                    }
                }
            }
        }
        // hooiblok op de grond
        BlockPos hooi = grond(level, midden.getX() + 1, midden.getZ() + 1);
        level.setBlock(hooi, Blocks.HAY_BLOCK.defaultBlockState(), 3);
        n++;
        return "Ozovads' hiding spot at " + grond(level, midden.getX(), midden.getZ()).toShortString()
                + ": " + n + " blocks (rocks, two spruces, hay)";
    }
}

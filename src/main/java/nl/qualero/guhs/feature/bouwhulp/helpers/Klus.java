/*
 * Bundles a server level, the position `bord`, job settings and a random source, and answers
 * terrain questions around `bord` for building helpers. `grond` scans down from the heightmap,
 * past loose or passable blocks, to solid ground; `top` and `water` find the highest non-air block
 * and whether it is water. `helling`, `rondBord`, `binnenBereik` and `vlakkePlek` build on these
 * to choose spots within `zoekStraal` of `bord`. When no spot fits, `vlakkePlek` throws `Nee`,
 * which carries only a key.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

public record Klus(ServerLevel level, BlockPos bord, String soort, String taak, int variant, int grootte,
                       int zoekStraal, RandomSource r) {

    public static final int MAX_AFSTAND = 48;

    static Nee nee(String sleutel) {
        return new Nee(sleutel);
    }

    /**
     * Counts as not-ground anything passable, fluid, replaceable, leaves, logs, a snow layer or a
     * barrier, so `grond` sinks through trees, plants and water down to real ground.
     */
    boolean losOfLeeg(BlockState s) {
        return s.isAir() || s.is(Blocks.BARRIER) || !s.getFluidState().isEmpty()
                || s.canBeReplaced() || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                || s.is(Blocks.SNOW) || !s.blocksMotion();
    }

    int grond(int x, int z) {
        // The heightmap gives the first free y, so minus one is the topmost motion-blocking
        // non-leaf block. The loop stops at the world's minimum even if that block is still loose,
        // so the result can be `min`.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int min = level.getMinY();
        while (y > min && losOfLeeg(level.getBlockState(new BlockPos(x, y, z)))) {
            y--;
        }
        return y;
    }

    BlockPos grondPos(int x, int z) {
        return new BlockPos(x, grond(x, z), z);
    }

    int top(int x, int z) {
        // `MOTION_BLOCKING` counts fluids, and the loop skips only air and barriers, so water or
        // leaves can be the result here.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int min = level.getMinY();
        while (y > min) {
            BlockState s = level.getBlockState(new BlockPos(x, y, z));
            if (!s.isAir() && !s.is(Blocks.BARRIER)) {
                break;
            }
            y--;
        }
        return y;
    }

    int water(int x, int z) {
        BlockPos p = new BlockPos(x, top(x, z), z);
        BlockState s = level.getBlockState(p);
        // A lily pad sits on top of water, so the block below it is checked instead.
        // `Integer.MIN_VALUE` means the column is not water.
        if (s.is(Blocks.LILY_PAD)) {
            p = p.below();
            s = level.getBlockState(p);
        }
        return s.getFluidState().is(Fluids.WATER) || s.getFluidState().is(Fluids.FLOWING_WATER)
                ? p.getY() : Integer.MIN_VALUE;
    }

    boolean isWater(int x, int z) {
        return water(x, z) != Integer.MIN_VALUE;
    }

    /**
     * Checks the exact block given rather than the column's top, and accepts any fluid tagged as
     * water.
     */
    boolean isWater(BlockPos p) {
        return !level.getBlockState(p).getFluidState().isEmpty()
                && level.getBlockState(p).getFluidState().is(FluidTags.WATER);
    }

    static boolean natuur(BlockState s) {
        return aarde(s) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.GRASS_BLOCK)
                || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.SNOW) || s.is(Blocks.POWDER_SNOW)
                || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE) || s.is(Blocks.MUD)
                || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE) || s.is(Blocks.TERRACOTTA)
                || s.is(Blocks.COBBLESTONE) || s.is(Blocks.MOSSY_COBBLESTONE)
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.LEAVES)
                || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.DIRT_PATH) || s.is(Blocks.FARMLAND)
                || s.is(BlockTags.SAPLINGS) || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.SUGAR_CANE)
                || s.is(Blocks.CALCITE) || s.is(Blocks.TUFF) || s.is(Blocks.DEEPSLATE)
                || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.PODZOL);
    }

    static boolean aarde(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT)
                || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.PODZOL) || s.is(Blocks.ROOTED_DIRT)
                || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.MUD);
    }

    BlockState staat(BlockPos p) {
        return level.getBlockState(p);
    }

    /**
     * Returns the horizontal direction whose ground, `ver` blocks away, rises most above the
     * ground at `p`, or null if none rises by at least `min`. With `min`=2, `top` starts at 1, so
     * a rise of 2 is needed. On a tie, the earlier direction in plane order wins.
     */
    @Nullable
    Direction helling(BlockPos p, int ver, int min) {
        Direction beste = null;
        int top = min - 1;
        int g = grond(p.getX(), p.getZ());
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int h = grond(p.getX() + d.getStepX() * ver, p.getZ() + d.getStepZ() * ver) - g;
            if (h > top) {
                top = h;
                beste = d;
            }
        }
        return beste;
    }

    List<BlockPos> rondBord(int r) {
        List<BlockPos> uit = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Includes the circle's edge, so r=1 gives 5 columns. y is set to 0 because
                // callers use only x and z.
                if (dx * dx + dz * dz <= r * r) {
                    uit.add(new BlockPos(bord.getX() + dx, 0, bord.getZ() + dz));
                }
            }
        }
        // Sorts nearest first, so `vlakkePlek` returns the closest suitable spot.
        uit.sort(Comparator.comparingInt(p -> (p.getX() - bord.getX()) * (p.getX() - bord.getX())
                + (p.getZ() - bord.getZ()) * (p.getZ() - bord.getZ())));
        return uit;
    }

    boolean binnenBereik(BlockPos p) {
        int dx = p.getX() - bord.getX(), dz = p.getZ() - bord.getZ();
        return dx * dx + dz * dz <= zoekStraal * zoekStraal;
    }

    BlockPos vlakkePlek(int half) {
        for (BlockPos k : rondBord(zoekStraal)) {
            int d2 = (k.getX() - bord.getX()) * (k.getX() - bord.getX())
                    + (k.getZ() - bord.getZ()) * (k.getZ() - bord.getZ());
            // Skips centres closer than half+3 to `bord`, so the footprint keeps clear of it. With
            // half=2, any spot with d2 < 25 is skipped.
            if (d2 < (half + 3) * (half + 3)) {
                continue;
            }
            if (!level.isLoaded(k)) {
                continue;
            }
            int g = grond(k.getX(), k.getZ());
            boolean ok = true;
            // Stepping by `half` samples only the centre, corners and edge midpoints. With half=2,
            // dx and dz take the values -2, 0 and 2, giving 9 checks; half=0 gives one check. Each
            // sample must be dry, natural, and within 1 block of the centre's ground.
            for (int dx = -half; dx <= half && ok; dx += Math.max(1, half)) {
                for (int dz = -half; dz <= half && ok; dz += Math.max(1, half)) {
                    int x = k.getX() + dx, z = k.getZ() + dz;
                    ok = !isWater(x, z) && Math.abs(grond(x, z) - g) <= 1
                            && natuur(level.getBlockState(new BlockPos(x, grond(x, z), z)));
                }
            }
            if (ok) {
                return new BlockPos(k.getX(), g, k.getZ());
            }
        }
        throw nee("geen_plek");
    }

    /** Afwijzing met een sleutel, zonder stacktrace. */
    public static final class Nee extends RuntimeException {
        public final String sleutel;

        public Nee(String sleutel) {
            // Suppression and stack-trace capture are turned off, which makes throwing cheap. The
            // message is the key itself.
            super(sleutel, null, false, false);
            this.sleutel = sleutel;
        }
    }
}

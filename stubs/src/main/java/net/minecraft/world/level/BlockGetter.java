// Stand-in for Minecraft's BlockGetter: only the members that the mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /**
     * Follows the ray block by block and stops at the first block that is not air (for the fluid
     * modes, also at fluids); a miss at the end point otherwise.
     */
    default net.minecraft.world.phys.BlockHitResult clip(ClipContext c) {
        net.minecraft.world.phys.Vec3 a = c.getFrom(), b = c.getTo();
        net.minecraft.world.phys.Vec3 d = b.subtract(a);
        double len = d.length();
        // Samples eight points per block of ray length, so a ray can pass the corner of a block it
        // grazes; the game visits every block the ray crosses.
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 p = a.add(d.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState s = getBlockState(pos);
            boolean vloeistof = !s.getFluidState().isEmpty() && (c.fluid() == ClipContext.Fluid.ANY
                    || c.fluid() == ClipContext.Fluid.WATER
                    || c.fluid() == ClipContext.Fluid.SOURCE_ONLY && s.getFluidState().isSource());
            // The block counts as a whole cube, so slabs and stairs stop the ray at their cube
            // face; the game clips against the block's actual shape for the mode.
            boolean blok = !s.isAir() && (c.block() != ClipContext.Block.COLLIDER || !s.getCollisionShape(this, pos).isEmpty());
            if (blok || vloeistof) {
                // the face of the block's cube that the ray enters: the axis whose plane it crosses last
                net.minecraft.core.Direction kant = net.minecraft.core.Direction.getApproximateNearest(d.reverse());
                double tIn = Double.NEGATIVE_INFINITY;
                for (net.minecraft.core.Direction.Axis as : net.minecraft.core.Direction.Axis.values()) {
                    double da = as.choose(d.x, d.y, d.z);
                    if (da == 0) continue;
                    double t = (as.choose(pos.getX(), pos.getY(), pos.getZ()) + (da > 0 ? 0 : 1) - as.choose(a.x, a.y, a.z)) / da;
                    if (t > tIn) { tIn = t; kant = net.minecraft.core.Direction.fromAxisAndDirection(as,
                            da > 0 ? net.minecraft.core.Direction.AxisDirection.NEGATIVE : net.minecraft.core.Direction.AxisDirection.POSITIVE); }
                }
                if (tIn >= 0 && tIn <= 1) p = a.add(d.scale(tIn));
                return new net.minecraft.world.phys.BlockHitResult(p, kant, pos, false);
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(b, net.minecraft.core.Direction.getApproximateNearest(d.reverse()), BlockPos.containing(b.x, b.y, b.z));
    }
}

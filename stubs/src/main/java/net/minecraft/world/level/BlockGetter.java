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
            boolean blok = !s.isAir() && (c.block() != ClipContext.Block.COLLIDER || !s.getCollisionShape(this, pos).isEmpty());
            if (blok || vloeistof) {
                net.minecraft.core.Direction kant = net.minecraft.core.Direction.getApproximateNearest(d.reverse());
                return new net.minecraft.world.phys.BlockHitResult(p, kant, pos, false);
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(b, net.minecraft.core.Direction.getApproximateNearest(d.reverse()), BlockPos.containing(b.x, b.y, b.z));
    }
}

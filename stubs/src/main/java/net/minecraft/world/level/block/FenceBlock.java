// Stand-in for Minecraft's FenceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.CrossCollisionBlock {
    public FenceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A side joins a fence of the same kind (wooden or not), a gate across the line, or a full face. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level,
            net.minecraft.world.level.ScheduledTickAccess ticks, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction d,
            net.minecraft.core.BlockPos npos, net.minecraft.world.level.block.state.BlockState n, net.minecraft.util.RandomSource random) {
        if (!d.getAxis().isHorizontal()) return state;
        // Here a side counts as solid only for a full collision shape, where the game tests the
        // neighbour's face for sturdiness, and no water tick is scheduled when waterlogged.
        return state.setValue(PROPERTY_BY_DIRECTION.get(d), connectsTo(n, !isExceptionForConnection(n) && n.isCollisionShapeFullBlock(level, npos), d.getOpposite()));
    }

    public boolean connectsTo(net.minecraft.world.level.block.state.BlockState n, boolean sturdy, net.minecraft.core.Direction side) {
        boolean fence = n.getBlock() instanceof FenceBlock
                && n.is(net.minecraft.tags.BlockTags.WOODEN_FENCES) == defaultBlockState().is(net.minecraft.tags.BlockTags.WOODEN_FENCES);
        boolean gate = n.getBlock() instanceof FenceGateBlock && n.getValue(FenceGateBlock.FACING).getAxis() == side.getClockWise().getAxis();
        return fence || gate || sturdy;
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }
}

// Stand-in for Minecraft's IronBarsBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class IronBarsBlock extends net.minecraft.world.level.block.CrossCollisionBlock {
    public IronBarsBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A side joins bars and panes, a wall, or a full face. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level,
            net.minecraft.world.level.ScheduledTickAccess ticks, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction d,
            net.minecraft.core.BlockPos npos, net.minecraft.world.level.block.state.BlockState n, net.minecraft.util.RandomSource random) {
        if (!d.getAxis().isHorizontal()) return state;
        // The game tests the neighbour's face for sturdiness, but here a full collision shape is
        // needed, and no water tick is scheduled when waterlogged.
        boolean sturdy = !isExceptionForConnection(n) && n.isCollisionShapeFullBlock(level, npos);
        return state.setValue(PROPERTY_BY_DIRECTION.get(d), n.getBlock() instanceof IronBarsBlock || n.is(net.minecraft.tags.BlockTags.WALLS) || sturdy);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }
}

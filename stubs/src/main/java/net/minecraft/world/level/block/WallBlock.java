// Stand-in for Minecraft's WallBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
    public WallBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty UP = net.minecraft.world.level.block.state.properties.BlockStateProperties.UP;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> NORTH = net.minecraft.world.level.block.state.properties.EnumProperty.create("north", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> EAST = net.minecraft.world.level.block.state.properties.EnumProperty.create("east", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> SOUTH = net.minecraft.world.level.block.state.properties.EnumProperty.create("south", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> WEST = net.minecraft.world.level.block.state.properties.EnumProperty.create("west", net.minecraft.world.level.block.state.properties.WallSide.class);
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // The game's wall also has WATERLOGGED in its states; this stub's states lack it.
        builder.add(UP, NORTH, EAST, SOUTH, WEST);
    }
    /** A side is low where it joins a wall, bars, a gate across the line or a full face; the post stands unless the wall runs straight. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level,
            net.minecraft.world.level.ScheduledTickAccess ticks, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction d,
            net.minecraft.core.BlockPos npos, net.minecraft.world.level.block.state.BlockState n, net.minecraft.util.RandomSource random) {
        net.minecraft.world.level.block.state.BlockState s = state;
        if (d.getAxis().isHorizontal()) {
            boolean sturdy = !(n.is(net.minecraft.tags.BlockTags.LEAVES) || n.is(Blocks.BARRIER)) && n.isCollisionShapeFullBlock(level, npos);
            boolean joins = n.getBlock() instanceof WallBlock || n.getBlock() instanceof IronBarsBlock || sturdy
                    || n.getBlock() instanceof FenceGateBlock && n.getValue(FenceGateBlock.FACING).getAxis() == d.getClockWise().getAxis();
            // Sides are only ever set to LOW or NONE here; the game sets a side TALL where the
            // block above comes down over that side.
            s = s.setValue(SIDES.get(d), joins ? net.minecraft.world.level.block.state.properties.WallSide.LOW : net.minecraft.world.level.block.state.properties.WallSide.NONE);
        }
        boolean no = s.getValue(NORTH) != net.minecraft.world.level.block.state.properties.WallSide.NONE;
        boolean ea = s.getValue(EAST) != net.minecraft.world.level.block.state.properties.WallSide.NONE;
        boolean so = s.getValue(SOUTH) != net.minecraft.world.level.block.state.properties.WallSide.NONE;
        boolean we = s.getValue(WEST) != net.minecraft.world.level.block.state.properties.WallSide.NONE;
        boolean straight = no && so && !ea && !we || ea && we && !no && !so;
        net.minecraft.world.level.block.state.BlockState above = level.getBlockState(pos.above());
        // The game also keeps the post when the block above is in the wall post override tag, such
        // as a torch or lantern; this stub looks only at a wall above.
        return s.setValue(UP, !straight || above.getBlock() instanceof WallBlock && above.getValue(UP));
    }

    /** The wall's side properties by the side they stand for. */
    private static final java.util.Map<net.minecraft.core.Direction, net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide>> SIDES = java.util.Map.of(
            net.minecraft.core.Direction.NORTH, NORTH, net.minecraft.core.Direction.EAST, EAST,
            net.minecraft.core.Direction.SOUTH, SOUTH, net.minecraft.core.Direction.WEST, WEST);
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Rotation rotation) {
        net.minecraft.world.level.block.state.BlockState uit = state;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            uit = uit.setValue(SIDES.get(rotation.rotate(d)), state.getValue(SIDES.get(d)));
        }
        return uit;
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Mirror mirror) {
        net.minecraft.world.level.block.state.BlockState uit = state;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            uit = uit.setValue(SIDES.get(mirror.mirror(d)), state.getValue(SIDES.get(d)));
        }
        return uit;
    }
}

// Stand-in for Minecraft's StairBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
    public StairBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(null, properties);
    }

    /** A stair of the block whose state is given. */
    public StairBlock(net.minecraft.world.level.block.state.BlockState baseState,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        // No default state is set here, while the game's stair starts facing north, bottom half,
        // straight and dry.
        super(properties);
        this.baseState = baseState;
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.HALF;

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.StairsShape> SHAPE = net.minecraft.world.level.block.state.properties.BlockStateProperties.STAIRS_SHAPE;
    private final net.minecraft.world.level.block.state.BlockState baseState;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, HALF, SHAPE, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Mirror mirror) {
        // With Mirror.NONE this still swaps the corner shapes, while the game's stair leaves the
        // state unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING))).setValue(SHAPE, switch (state.getValue(SHAPE)) {
            // a mirror turns every corner the other way round
            case INNER_LEFT -> net.minecraft.world.level.block.state.properties.StairsShape.INNER_RIGHT;
            case INNER_RIGHT -> net.minecraft.world.level.block.state.properties.StairsShape.INNER_LEFT;
            case OUTER_LEFT -> net.minecraft.world.level.block.state.properties.StairsShape.OUTER_RIGHT;
            case OUTER_RIGHT -> net.minecraft.world.level.block.state.properties.StairsShape.OUTER_LEFT;
            default -> state.getValue(SHAPE);
        });
    }
}

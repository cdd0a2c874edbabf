// Stand-in for Minecraft's SlabBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SlabBlock extends net.minecraft.world.level.block.Block {
    public SlabBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        // a slab starts as the lower half, dry
        registerDefaultState(defaultBlockState().setValue(TYPE, net.minecraft.world.level.block.state.properties.SlabType.BOTTOM)
                .setValue(WATERLOGGED, false));
    }

    /** The lower or upper half of the block, or all of it for a double slab. */
    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> net.minecraft.world.phys.shapes.Shapes.box(0.0, 0.0, 0.0, 1.0, 0.5, 1.0);
            case TOP -> net.minecraft.world.phys.shapes.Shapes.box(0.0, 0.5, 0.0, 1.0, 1.0, 1.0);
            case DOUBLE -> net.minecraft.world.phys.shapes.Shapes.block();
        };
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.SlabType> TYPE = net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE;

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED = net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(TYPE, WATERLOGGED);
    }
}

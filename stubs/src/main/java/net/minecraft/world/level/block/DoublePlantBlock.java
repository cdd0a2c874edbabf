// Stand-in for Minecraft's DoublePlantBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock extends net.minecraft.world.level.block.Block {
    public DoublePlantBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(HALF);
    }

    /** Sets the two halves of the plant at pos and pos.above(). */
    public static void placeAt(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.core.BlockPos pos, int flags) {
        // Both halves are set as given here, whereas the game's placeAt first copies WATERLOGGED
        // from the water already at each position.
        level.setBlock(pos, state.setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), flags);
        level.setBlock(pos.above(), state.setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), flags);
    }
}

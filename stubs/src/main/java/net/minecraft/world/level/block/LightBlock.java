// Stand-in for Minecraft's LightBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LightBlock extends net.minecraft.world.level.block.Block {
    public LightBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        // a light block starts at full light, dry
        registerDefaultState(defaultBlockState().setValue(LEVEL, 15));
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LEVEL, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }

    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL = net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL;
}

// Stand-in for Minecraft's LanternBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LanternBlock extends net.minecraft.world.level.block.Block {
    public LanternBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty HANGING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(HANGING, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }
}

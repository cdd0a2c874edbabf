// Stand-in for Minecraft's SnowLayerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SnowLayerBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LAYERS = net.minecraft.world.level.block.state.properties.BlockStateProperties.LAYERS;
    public SnowLayerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LAYERS);
    }
}

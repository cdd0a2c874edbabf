// Stand-in for Minecraft's SnifferEggBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SnifferEggBlock extends net.minecraft.world.level.block.Block {
    public SnifferEggBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.IntegerProperty HATCH = net.minecraft.world.level.block.state.properties.BlockStateProperties.HATCH;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(HATCH);
    }
}

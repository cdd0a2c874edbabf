// Stand-in for Minecraft's LeavesBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
    public LeavesBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty PERSISTENT = net.minecraft.world.level.block.state.properties.BlockStateProperties.PERSISTENT;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // The game's leaves also have DISTANCE, which drives decay, but states here lack it and
        // never decay.
        builder.add(PERSISTENT, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }
}

// Stand-in for Minecraft's CampfireBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CampfireBlock extends net.minecraft.world.level.block.Block {
    public CampfireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty SIGNAL_FIRE = net.minecraft.world.level.block.state.properties.BlockStateProperties.SIGNAL_FIRE;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LIT, SIGNAL_FIRE, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED, net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
    }
}

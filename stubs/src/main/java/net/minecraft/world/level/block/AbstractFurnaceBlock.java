// Stand-in for Minecraft's AbstractFurnaceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.Block {
    /** Whether the furnace burns. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    public AbstractFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, LIT);
    }
}

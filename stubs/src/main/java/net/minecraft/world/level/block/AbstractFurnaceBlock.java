// Stand-in for Minecraft's AbstractFurnaceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    /** Whether the furnace burns. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    public AbstractFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Always makes a furnace's block entity here; in Minecraft this class is abstract and each
     * subclass makes its own kind.
     */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.world.level.block.entity.BlockEntityType.FURNACE.create(pos, state);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, LIT);
    }
}

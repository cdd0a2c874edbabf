// Stand-in for Minecraft's ChestBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public ChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The container of the chest at {@code pos}: its block entity, or null when there is none. The
     * stand-in joins no double chests.
     */
    public static net.minecraft.world.Container getContainer(ChestBlock block, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked has no effect here; the game gives null for a chest blocked from above
        // unless it is set.
        return level.getBlockEntity(pos) instanceof net.minecraft.world.Container c ? c : null;
    }

    /** A chest keeps its items in a chest block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.ChestBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.CHEST, pos, state);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // No chest type property here, so every chest stays single, unlike the game's, which also
        // keeps left and right halves.
        builder.add(FACING, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }
}

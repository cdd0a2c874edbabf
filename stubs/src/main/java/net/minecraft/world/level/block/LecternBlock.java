// Stand-in for Minecraft's LecternBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LecternBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    public LecternBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty HAS_BOOK = net.minecraft.world.level.block.state.properties.BlockStateProperties.HAS_BOOK;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, HAS_BOOK);
    }
    /** A lectern keeps its book in a lectern block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.LecternBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.LECTERN, pos, state);
    }
}

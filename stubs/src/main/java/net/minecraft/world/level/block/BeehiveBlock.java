// Stand-in for Minecraft's BeehiveBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BeehiveBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    /** How much honey the hive holds, 0 to 5. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty HONEY_LEVEL =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("honey_level", 0, 5);

    public BeehiveBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A hive keeps its bees in a beehive block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.BeehiveBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.BEEHIVE, pos, state);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, HONEY_LEVEL);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

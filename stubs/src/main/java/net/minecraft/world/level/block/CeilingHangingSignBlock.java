// Stand-in for Minecraft's CeilingHangingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CeilingHangingSignBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    public CeilingHangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public CeilingHangingSignBlock(net.minecraft.world.level.block.state.properties.WoodType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        // Drops the wood type, which the game's hanging sign keeps for its sounds and look.
        this(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty ATTACHED = net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACHED;

    /** The block's state properties, as the game's own hanging sign has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(ROTATION, ATTACHED, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }

    /** Sixteen steps make a full turn, as for a standing sign. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state, Rotation rotation) {
        return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state, Mirror mirror) {
        return state.setValue(ROTATION, mirror.mirror(state.getValue(ROTATION), 16));
    }

    /** A hanging sign keeps its text in a sign block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // A plain sign block entity of the hanging-sign type, where the game makes a
        // HangingSignBlockEntity.
        return new net.minecraft.world.level.block.entity.SignBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.HANGING_SIGN, pos, state);
    }
}

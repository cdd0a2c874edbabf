// Stand-in for Minecraft's StandingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StandingSignBlock extends net.minecraft.world.level.block.Block {
    public StandingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The wood type is not kept here, unlike the game's sign, which stores it.
     */
    public StandingSignBlock(net.minecraft.world.level.block.state.properties.WoodType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(ROTATION, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }

    /** Sixteen steps make a full turn. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Rotation rotation) {
        return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Mirror mirror) {
        return state.setValue(ROTATION, mirror.mirror(state.getValue(ROTATION), 16));
    }
}

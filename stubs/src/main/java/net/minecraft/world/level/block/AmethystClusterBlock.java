// Stand-in for Minecraft's AmethystClusterBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends net.minecraft.world.level.block.Block {
    public AmethystClusterBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.UP));
    }

    /**
     * Height and offset are ignored here; in Minecraft they shape the cluster's outline.
     */
    public AmethystClusterBlock(float height, float aabbOffset, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Only FACING here; Minecraft also gives this block WATERLOGGED.
        builder.add(FACING);
    }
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

// Stand-in for Minecraft's HangingMossBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HangingMossBlock extends net.minecraft.world.level.block.Block {
    public HangingMossBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TIP, true));
    }

    /**
     * TIP is never updated here, whereas the game's moss sets it from whether more moss hangs
     * below.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty TIP =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.TIP;

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(TIP);
    }
}

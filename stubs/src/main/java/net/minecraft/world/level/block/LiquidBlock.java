// Stand-in for Minecraft's LiquidBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
    /** The fluid level: 0 is a source, 1-7 flowing, 8 and up falling. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL;

    public final net.minecraft.world.level.material.FlowingFluid fluid;

    public LiquidBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(null, properties);
    }

    public LiquidBlock(net.minecraft.world.level.material.FlowingFluid fluid, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LEVEL);
    }
}

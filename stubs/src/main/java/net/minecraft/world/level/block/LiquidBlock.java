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

    /** A level of 0 is the source, 1-7 flow, 8 and up fall. */
    @Override
    protected net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.world.level.block.state.BlockState state) {
        if (fluid == null) return super.getFluidState(state);
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.getSource(false) : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LEVEL);
    }
}

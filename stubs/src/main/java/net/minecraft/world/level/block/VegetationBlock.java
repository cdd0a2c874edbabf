// Stand-in for Minecraft's VegetationBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public abstract class VegetationBlock extends net.minecraft.world.level.block.Block {
    public VegetationBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract com.mojang.serialization.MapCodec<? extends VegetationBlock> codec();

    /** Whether the plant may stand on this block: on dirt-like ground, as the game has it; the stand-in takes any full block. */
    protected boolean mayPlaceOn(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos);
    }

    @Override
    protected boolean canSurvive(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        net.minecraft.core.BlockPos below = pos.below();
        return mayPlaceOn(level.getBlockState(below), level, below);
    }
}

// Stand-in for Minecraft's TallGrassBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class TallGrassBlock extends VegetationBlock implements BonemealableBlock {
    public static final com.mojang.serialization.MapCodec<TallGrassBlock> CODEC = simpleCodec(TallGrassBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends TallGrassBlock> codec() { return CODEC; }
    public TallGrassBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidBonemealTarget(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        // Always true here, while the game's tall grass also checks the space above before it
        // accepts bone meal.
        return true;
    }

    @Override
    public boolean isBonemealSuccess(net.minecraft.world.level.Level level, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }

    /** Grass grows no taller in the stand-in. */
    @Override
    public void performBonemeal(net.minecraft.server.level.ServerLevel level, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
    }
}

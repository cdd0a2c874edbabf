// Stand-in for Minecraft's SaplingBlock: only the members that the mod calls. The stand-in grows no trees.
package net.minecraft.world.level.block;

public class SaplingBlock extends VegetationBlock implements BonemealableBlock {
    /** The stand-in's codec keeps no tree grower. */
    public static final com.mojang.serialization.MapCodec<SaplingBlock> CODEC = simpleCodec(properties -> new SaplingBlock(null, properties));
    @Override protected com.mojang.serialization.MapCodec<? extends SaplingBlock> codec() { return CODEC; }
    protected final net.minecraft.world.level.block.grower.TreeGrower treeGrower;

    public SaplingBlock(net.minecraft.world.level.block.grower.TreeGrower treeGrower,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.treeGrower = treeGrower;
    }

    @Override
    public boolean isValidBonemealTarget(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }

    @Override
    public boolean isBonemealSuccess(net.minecraft.world.level.Level level, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }

    /** Trees are world generation: the stand-in leaves the sapling standing. */
    @Override
    public void performBonemeal(net.minecraft.server.level.ServerLevel level, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
    }
}

// Stand-in for Minecraft's CropBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * No random ticks here, so a crop grows only by bonemeal, unlike the game's, which also grows over
 * time with light.
 */
public class CropBlock extends net.minecraft.world.level.block.Block implements BonemealableBlock {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.AGE_7;

    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(
            net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(AGE);
    }

    protected net.minecraft.world.level.block.state.properties.IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return 7;
    }

    public int getAge(net.minecraft.world.level.block.state.BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public net.minecraft.world.level.block.state.BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), age);
    }

    public final boolean isMaxAge(net.minecraft.world.level.block.state.BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    /** The seeds that plant this crop. */
    protected net.minecraft.world.level.ItemLike getBaseSeedId() {
        return net.minecraft.world.item.Items.WHEAT_SEEDS;
    }

    /** Bonemeal: grows the crop two to five stages, up to its last. */
    public void growCrops(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        int age = Math.min(getMaxAge(), getAge(state) + 2 + level.getRandom().nextInt(4));
        level.setBlock(pos, getStateForAge(age), 2);
    }

    /** Bonemeal takes until the crop is ripe. */
    @Override
    public boolean isValidBonemealTarget(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(net.minecraft.world.level.Level level, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }

    @Override
    public void performBonemeal(net.minecraft.server.level.ServerLevel level, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        growCrops(level, pos, state);
    }
}

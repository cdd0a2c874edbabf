// Stand-in for Minecraft's WeatheringCopperFullBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WeatheringCopperFullBlock extends net.minecraft.world.level.block.Block implements WeatheringCopper {
    private final WeatheringCopper.WeatherState weatherState;

    public WeatheringCopperFullBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        // The game's class has no constructor without a weathering stage; this one defaults to
        // UNAFFECTED.
        this(WeatheringCopper.WeatherState.UNAFFECTED, properties);
    }

    public WeatheringCopperFullBlock(WeatheringCopper.WeatherState weatherState, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.weatherState = weatherState;
    }

    @Override
    public WeatheringCopper.WeatherState getAge() { return weatherState; }

    @Override
    protected boolean isRandomlyTicking(net.minecraft.world.level.block.state.BlockState state) {
        return WeatheringCopper.getNext(state.getBlock()).isPresent();
    }

    @Override
    protected void randomTick(net.minecraft.world.level.block.state.BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        changeOverTime(state, level, pos, random);
    }
}

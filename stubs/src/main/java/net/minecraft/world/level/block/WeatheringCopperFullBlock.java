// Stand-in for Minecraft's WeatheringCopperFullBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WeatheringCopperFullBlock extends net.minecraft.world.level.block.Block {
    public WeatheringCopperFullBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

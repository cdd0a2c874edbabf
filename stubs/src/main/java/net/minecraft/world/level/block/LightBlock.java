// Stand-in for Minecraft's LightBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LightBlock extends net.minecraft.world.level.block.Block {
    public LightBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL = net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL;
}

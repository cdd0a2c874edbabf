// Stand-in for Minecraft's SnowLayerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SnowLayerBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LAYERS = net.minecraft.world.level.block.state.properties.BlockStateProperties.LAYERS;
    public SnowLayerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

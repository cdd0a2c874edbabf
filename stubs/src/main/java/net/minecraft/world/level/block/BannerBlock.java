// Stand-in for Minecraft's BannerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BannerBlock extends net.minecraft.world.level.block.Block {
    public BannerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
}

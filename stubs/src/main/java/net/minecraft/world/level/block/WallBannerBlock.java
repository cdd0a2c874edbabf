// Stand-in for Minecraft's WallBannerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * Unlike the game's wall banner, this stub adds no FACING to its state definition.
 */
public class WallBannerBlock extends net.minecraft.world.level.block.Block {
    public WallBannerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
}

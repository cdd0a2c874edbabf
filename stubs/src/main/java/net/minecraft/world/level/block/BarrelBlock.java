// Stand-in for Minecraft's BarrelBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BarrelBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;
    public BarrelBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN);
    }
}

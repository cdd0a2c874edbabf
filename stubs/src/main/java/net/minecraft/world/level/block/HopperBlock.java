// Stand-in for Minecraft's HopperBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HopperBlock extends net.minecraft.world.level.block.Block {
    /** Where the hopper puts out its items. */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    public HopperBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING);
    }
}

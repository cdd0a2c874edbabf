// Stand-in for Minecraft's HopperBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HopperBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    /** Where the hopper puts out its items. */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    public HopperBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A hopper keeps its items in a hopper block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.HopperBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.HOPPER, pos, state);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // The game's hopper uses FACING_HOPPER, which has no UP, and also has ENABLED, but states
        // here allow UP and lack ENABLED.
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING);
    }
}

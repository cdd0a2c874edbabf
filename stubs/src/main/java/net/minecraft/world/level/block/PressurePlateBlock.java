// Stand-in for Minecraft's PressurePlateBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends net.minecraft.world.level.block.Block {
    public PressurePlateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The block set type is dropped here, while the game's plate keeps it for its sounds.
     */
    public PressurePlateBlock(net.minecraft.world.level.block.state.properties.BlockSetType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED = net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(POWERED);
    }
}

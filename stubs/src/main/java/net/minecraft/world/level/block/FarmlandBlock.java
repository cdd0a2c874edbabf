// Stand-in for Minecraft's FarmlandBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FarmlandBlock extends net.minecraft.world.level.block.Block {
    /**
     * Moisture never changes here, whereas the game's farmland wets near water, dries out and is
     * trampled.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty MOISTURE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("moisture", 0, 7);
    public FarmlandBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(MOISTURE);
    }
}

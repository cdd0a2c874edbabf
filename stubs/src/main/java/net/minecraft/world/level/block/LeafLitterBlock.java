// Stand-in for Minecraft's LeafLitterBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LeafLitterBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub does not add FACING to its states, and it lacks the game's AMOUNT.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public LeafLitterBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's EndRodBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class EndRodBlock extends net.minecraft.world.level.block.Block {
    public EndRodBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * This stub does not add FACING to its states, unlike the game's end rod.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;
}

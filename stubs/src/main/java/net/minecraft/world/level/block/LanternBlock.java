// Stand-in for Minecraft's LanternBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LanternBlock extends net.minecraft.world.level.block.Block {
    public LanternBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty HANGING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING;
}

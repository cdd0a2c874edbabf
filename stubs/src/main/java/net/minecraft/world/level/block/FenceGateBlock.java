// Stand-in for Minecraft's FenceGateBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.Block {
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

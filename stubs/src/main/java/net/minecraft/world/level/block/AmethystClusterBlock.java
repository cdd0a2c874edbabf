// Stand-in for Minecraft's AmethystClusterBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends net.minecraft.world.level.block.Block {
    public AmethystClusterBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

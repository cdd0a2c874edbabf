// Stand-in for Minecraft's MultifaceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class MultifaceBlock extends net.minecraft.world.level.block.Block {
    public MultifaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

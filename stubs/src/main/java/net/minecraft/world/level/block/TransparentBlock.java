// Stand-in for Minecraft's TransparentBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class TransparentBlock extends net.minecraft.world.level.block.Block {
    public TransparentBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

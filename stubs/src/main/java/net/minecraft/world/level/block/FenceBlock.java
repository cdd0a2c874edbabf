// Stand-in for Minecraft's FenceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.CrossCollisionBlock {
    public FenceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

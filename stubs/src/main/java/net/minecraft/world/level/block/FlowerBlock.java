// Stand-in for Minecraft's FlowerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FlowerBlock extends net.minecraft.world.level.block.Block {
    public FlowerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's SegmentableBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SegmentableBlock extends net.minecraft.world.level.block.Block {
    public SegmentableBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

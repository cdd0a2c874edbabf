// Stand-in for Minecraft's SegmentableBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SegmentableBlock extends net.minecraft.world.level.block.Block {
    /** How many segments (1..4) lie on the block. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AMOUNT =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("segment_amount", 1, 4);
    public SegmentableBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

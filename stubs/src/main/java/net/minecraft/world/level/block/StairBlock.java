// Stand-in for Minecraft's StairBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
    public StairBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

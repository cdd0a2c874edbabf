// Stand-in for Minecraft's PipeBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class PipeBlock extends net.minecraft.world.level.block.Block {
    public PipeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's RedstoneLampBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class RedstoneLampBlock extends net.minecraft.world.level.block.Block {
    public RedstoneLampBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

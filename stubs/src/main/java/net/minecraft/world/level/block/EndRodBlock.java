// Stand-in for Minecraft's EndRodBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class EndRodBlock extends net.minecraft.world.level.block.Block {
    public EndRodBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

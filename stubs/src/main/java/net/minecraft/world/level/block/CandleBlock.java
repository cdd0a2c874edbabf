// Stand-in for Minecraft's CandleBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CandleBlock extends net.minecraft.world.level.block.Block {
    public CandleBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

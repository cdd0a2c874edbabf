// Stand-in for Minecraft's CandleCakeBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * No lit property here, unlike the game's candle cake.
 */
public class CandleCakeBlock extends net.minecraft.world.level.block.Block {
    public CandleCakeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's BushBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * Overrides nothing here, unlike the game's bush, which only stays on dirt or farmland.
 */
public class BushBlock extends net.minecraft.world.level.block.Block {
    public BushBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

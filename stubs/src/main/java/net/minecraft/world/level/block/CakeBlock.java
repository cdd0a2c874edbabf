// Stand-in for Minecraft's CakeBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * No bites property and no eating here, unlike the game's cake.
 */
public class CakeBlock extends net.minecraft.world.level.block.Block {
    public CakeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's FallingBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FallingBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub has no falling code of its own, whereas the game's block falls when nothing is
     * below it.
     */
    public FallingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's HangingRootsBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HangingRootsBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub has no WATERLOGGED property, unlike the game's hanging roots.
     */
    public HangingRootsBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's HayBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HayBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub has no AXIS property and no cut to fall damage, unlike the game's hay bale.
     */
    public HayBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's IceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class IceBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub has no melting code, whereas the game's ice melts in bright light.
     */
    public IceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

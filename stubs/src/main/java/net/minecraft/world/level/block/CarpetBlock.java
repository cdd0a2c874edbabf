// Stand-in for Minecraft's CarpetBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * Overrides nothing here, unlike the game's carpet, which is one pixel high and breaks over air.
 */
public class CarpetBlock extends net.minecraft.world.level.block.Block {
    public CarpetBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's PistonBaseBlock: only the members that the mod calls.
package net.minecraft.world.level.block.piston;

/**
 * Only keeps the sticky flag here; Minecraft's piston also moves blocks.
 */
public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
    private final boolean isSticky;

    public PistonBaseBlock(boolean isSticky, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = isSticky;
    }
}

// Stand-in for Minecraft's JigsawBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class JigsawBlock extends net.minecraft.world.level.block.Block {
    /** The way the top of a jigsaw block faces; the stand-in's jigsaw blocks have no orientation, so it faces up. */
    public static net.minecraft.core.Direction getTopFacing(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.core.Direction.UP;
    }

    /** The way the front of a jigsaw block faces; without orientation, the game's default: north. */
    public static net.minecraft.core.Direction getFrontFacing(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.core.Direction.NORTH;
    }

    public JigsawBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}

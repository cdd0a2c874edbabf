// Stand-in for Minecraft's BlockStateModelSet: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
    /** The model of a block state; with no models baked, the empty one. */
    public net.minecraft.client.renderer.block.dispatch.BlockStateModel get(net.minecraft.world.level.block.state.BlockState state) {
        // Always EMPTY here, whatever the state.
        return net.minecraft.client.renderer.block.dispatch.BlockStateModel.EMPTY;
    }
}

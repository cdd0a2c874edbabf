// Stand-in for Minecraft's BlockModelResolver: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
    /** Puts the model of a block state, shown in the given context, in the render state. */
    public void update(BlockModelRenderState target, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.client.renderer.block.model.BlockDisplayContext context) {
        // The context is ignored; only the state is kept.
        target.state = state;
    }
}

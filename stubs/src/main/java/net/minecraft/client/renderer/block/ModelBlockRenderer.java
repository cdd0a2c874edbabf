// Stand-in for Minecraft's ModelBlockRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.block;

/** Turns a block state's model into quads. The console host bakes no models, so no quads come out. */
public class ModelBlockRenderer {
    /** Takes each quad of a block, with the block's offset and the quad's colour and light. */
    @FunctionalInterface
    public interface Output {
        void put(float x, float y, float z, net.minecraft.client.resources.model.geometry.BakedQuad quad,
                com.mojang.blaze3d.vertex.QuadInstance instance);
    }

    private final boolean ambientOcclusion;
    private final boolean cull;
    private final net.minecraft.client.color.block.BlockColors blockColors;

    /**
     * The three settings are stored, but nothing here reads them.
     */
    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, net.minecraft.client.color.block.BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    /** Whether the block is drawn fully opaque: leaves when cut-out leaves are off. */
    public static boolean forceOpaque(boolean cutoutLeaves, net.minecraft.world.level.block.state.BlockState state) {
        return !cutoutLeaves && state.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock;
    }

    /** Hands the quads of {@code model} at {@code pos} to {@code output}; with no baked models there are none. */
    public void tesselateBlock(Output output, float x, float y, float z, BlockAndTintGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.client.renderer.block.dispatch.BlockStateModel model, long seed) {
    }
}

// Stand-in for Minecraft's BlockModelRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
    /** No tint colours for the model's faces. */
    public static final int[] EMPTY_TINTS = new int[0];

    /** The block state whose model this holds, or null when it holds none. */
    @javax.annotation.Nullable
    net.minecraft.world.level.block.state.BlockState state;

    public void clear() {
        state = null;
    }

    /** Whether there is no model to draw (nothing resolved, or air). */
    public boolean isEmpty() {
        return state == null || state.isAir();
    }

    /** Hands the model over to be drawn; the console host draws nothing. */
    public void submit(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
            int light, int overlay, int outlineColor) {
    }

    /** Hands each render layer of the model over to be drawn; the console host draws nothing. */
    public void submitMultiLayer(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
            int light, int overlay, int outlineColor) {
    }
}

// Stand-in for Minecraft's BlockModelRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
    /** No tint colours for the model's faces. */
    public static final int[] EMPTY_TINTS = new int[0];
}

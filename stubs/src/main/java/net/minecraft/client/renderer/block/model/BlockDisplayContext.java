// Stand-in for Minecraft's BlockDisplayContext: only the members that the mod calls.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
    /** A new context to show block models in. */
    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}

// Stand-in for Minecraft's AbstractTexture: only the members that the mod calls.
package net.minecraft.client.renderer.texture;

/** A texture the game can bind; the console host uploads nothing to a GPU. */
public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Frees nothing here, while Minecraft closes the texture's GPU resources.
     */
    @Override
    public void close() {
    }
}

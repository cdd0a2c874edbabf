// Stand-in for Minecraft's DynamicTexture: only the members that the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture from an image in memory, which the mod draws into and uploads. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Sends the pixels to the GPU; the console host has none. */
    public void upload() {
    }

    @Override
    public void close() {
        pixels.close();
    }
}

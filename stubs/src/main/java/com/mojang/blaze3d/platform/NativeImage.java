// Stand-in for Minecraft's NativeImage: only the members that the mod calls.
package com.mojang.blaze3d.platform;

/** An image in memory: ARGB pixels in rows. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // Pixels start at zero here whatever useCalloc says; the game zeroes them only when it is
        // true.
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the image of " + width + "x" + height);
        }
        pixels[y * width + x] = argb;
    }

    @Override
    public void close() {
    }
}

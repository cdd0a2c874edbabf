// Stand-in for Minecraft's QuadInstance: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** The per-corner colour and packed light of one quad as the block renderer hands it on. */
public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];

    public int getColor(int corner) { return colors[corner]; }

    /** The corner's packed light, with block light raised to at least {@code emission}. */
    public int getLightCoordsWithEmission(int corner, int emission) {
        int packed = lightCoords[corner];
        int block = Math.max(packed & 0xFFFF, (emission & 15) << 4);
        return (packed & 0xFFFF0000) | block;
    }
}

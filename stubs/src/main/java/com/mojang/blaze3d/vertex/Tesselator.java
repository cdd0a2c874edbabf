// Stand-in for Blaze3D's Tesselator: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** Hands out a buffer builder for a mesh. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(mode, format);
    }
}

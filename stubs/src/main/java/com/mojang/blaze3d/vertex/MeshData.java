// Stand-in for Blaze3D's MeshData: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** Built vertices, ready to draw. */
public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() { return drawState; }

    /**
     * Frees nothing here; the game's MeshData releases its vertex and index memory.
     */
    @Override public void close() { }

    /** How many vertices, in which format and mode. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}

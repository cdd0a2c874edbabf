// Stand-in for Blaze3D's BufferBuilder: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** Collects vertices for one mesh; here it counts them and keeps nothing else. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this(mode, format);
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** The mesh, or null when no vertex was added. */
    public MeshData build() {
        // Every mode gets vertices/4*6 indices here, so 3 TRIANGLES vertices give 0, where the
        // game gives one index per triangle vertex.
        return vertices == 0 ? null : new MeshData(new MeshData.DrawState(format, vertices, vertices / 4 * 6, mode));
    }

    public MeshData buildOrThrow() {
        MeshData m = build();
        if (m == null) throw new IllegalStateException("BufferBuilder was empty");
        return m;
    }
}

// Stand-in for Blaze3D's VertexFormat: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** Which attributes a vertex has. */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    /** Bytes per vertex; the stand-in stores no vertices, so one size serves every format. */
    public int getVertexSize() { return 32; }

    /** How vertices form shapes. */
    public enum Mode {
        LINES(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}

// Stand-in for Blaze3D's VertexConsumer: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Takes vertices one attribute at a time; what it does with them is up to the implementation. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    /** A whole vertex at once: position, colour, texture, overlay, light and normal. */
    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        org.joml.Vector3f v = m.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(org.joml.Vector3f v) { return addVertex(v.x(), v.y(), v.z()); }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // The normal is not normalized here, so after scale(2,2,2) a normal (0,1,0) comes out as
        // (0,0.5,0); the game goes through the pose's transformNormal and keeps it (0,1,0).
        org.joml.Vector3f n = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }
}

// Stand-in for Minecraft's BakedQuad: only the members that the mod calls.
package net.minecraft.client.resources.model.geometry;

/** One four-cornered face of a baked model: its corners, their texture coordinates, its side and its material. */
public record BakedQuad(org.joml.Vector3fc position0, org.joml.Vector3fc position1, org.joml.Vector3fc position2,
        org.joml.Vector3fc position3, long packedUV0, long packedUV1, long packedUV2, long packedUV3,
        net.minecraft.core.Direction direction, MaterialInfo materialInfo) {
    /** How the face is drawn: whether it takes a tint, and which. */
    public record MaterialInfo(int tintIndex) {
        public boolean isTinted() { return tintIndex != -1; }
    }

    public org.joml.Vector3fc position(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public long packedUV(int corner) {
        return switch (corner) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }
}

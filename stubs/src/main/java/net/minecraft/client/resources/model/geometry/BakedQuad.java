// Stand-in for Minecraft's BakedQuad: only the members that the mod calls.
package net.minecraft.client.resources.model.geometry;

/** One four-cornered face of a baked model: its corners, their texture coordinates, its side and its material. */
public record BakedQuad(org.joml.Vector3fc position0, org.joml.Vector3fc position1, org.joml.Vector3fc position2,
        org.joml.Vector3fc position3, long packedUV0, long packedUV1, long packedUV2, long packedUV3,
        net.minecraft.core.Direction direction, MaterialInfo materialInfo) {
    /** How the face is drawn: whether it takes a tint, and which. */
    public record MaterialInfo(int tintIndex, net.minecraft.client.renderer.chunk.ChunkSectionLayer layer, int lightEmission) {
        public boolean isTinted() { return tintIndex != -1; }
    }

    /** The colours baked into the four corners (ARGB); plain white. */
    public record BakedColors(int color0, int color1, int color2, int color3) {
        public static final BakedColors WHITE = new BakedColors(-1, -1, -1, -1);

        public int color(int corner) {
            return switch (corner) {
                case 0 -> color0;
                case 1 -> color1;
                case 2 -> color2;
                case 3 -> color3;
                default -> throw new IndexOutOfBoundsException(corner);
            };
        }
    }

    public BakedColors bakedColors() { return BakedColors.WHITE; }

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

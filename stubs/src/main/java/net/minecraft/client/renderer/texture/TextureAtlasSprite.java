// Stand-in for Minecraft's TextureAtlasSprite: only the members that the mod calls.
package net.minecraft.client.renderer.texture;

/** A sprite in a texture atlas: its corner coordinates in the atlas (the whole atlas, as none is stitched here). */
public class TextureAtlasSprite {
    private final float u0 = 0.0F;
    private final float u1 = 1.0F;
    private final float v0 = 0.0F;
    private final float v1 = 1.0F;

    /** The atlas u of a point this far (0 to 1) across the sprite. */
    public float getU(float offset) {
        return u0 + (u1 - u0) * offset;
    }

    /** The atlas v of a point this far (0 to 1) down the sprite. */
    public float getV(float offset) {
        return v0 + (v1 - v0) * offset;
    }
}

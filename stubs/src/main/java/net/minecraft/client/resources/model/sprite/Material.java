// Stand-in for Minecraft's Material: only the members that the mod calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A sprite by its texture id (in the blocks atlas). */
public record Material(Identifier texture) {
    /** A material looked up in its atlas: the sprite it is drawn with. */
    public record Baked(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
    }
}

// Stand-in for Minecraft's BlockStateModel: only the members that the mod calls.
package net.minecraft.client.renderer.block.dispatch;

/** The baked model of a block state: the parts it is drawn from. The console host bakes none. */
public interface BlockStateModel {
    /** No parts: nothing is baked here. */
    BlockStateModel EMPTY = (random, parts) -> { };

    /** Adds the parts of this model, chosen with the random, to {@code parts}. */
    void collectParts(net.minecraft.util.RandomSource random, java.util.List<BlockStateModelPart> parts);

    /** The material its break particles are drawn with; with no atlas stitched, the whole atlas. */
    default net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() {
        return new net.minecraft.client.resources.model.sprite.Material.Baked(new net.minecraft.client.renderer.texture.TextureAtlasSprite());
    }
}

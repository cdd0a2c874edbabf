// Stand-in for Minecraft's CatRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.CatRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.feline.Cat;

/** Draws a cat; the console host draws nothing. */
public class CatRenderer extends MobRenderer<Cat, CatRenderState, EntityModel<CatRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/cat/tabby.png");

    public CatRenderer(EntityRendererProvider.Context context) {
        // An empty anonymous model over an unloaded part, unlike the game's cat model, so nothing
        // is drawn.
        super(context, new EntityModel<CatRenderState>(context.bakeLayer(net.minecraft.client.model.geom.ModelLayers.CAT)) { }, 0.4F);
    }

    @Override
    public CatRenderState createRenderState() {
        return new CatRenderState();
    }

    @Override
    public Identifier getTextureLocation(CatRenderState state) {
        return state.texture != null ? state.texture : TEXTURE;
    }
}

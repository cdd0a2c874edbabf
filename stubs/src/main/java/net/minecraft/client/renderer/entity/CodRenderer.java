// Stand-in for Minecraft's CodRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.fish.Cod;

/** Draws a cod; the console host draws nothing. */
public class CodRenderer extends MobRenderer<Cod, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/fish/cod.png");

    public CodRenderer(EntityRendererProvider.Context context) {
        // An empty anonymous model over an unloaded part, unlike the game's cod model, so nothing
        // is drawn.
        super(context, new EntityModel<LivingEntityRenderState>(context.bakeLayer(ModelLayers.COD)) { }, 0.3F);
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return TEXTURE;
    }
}
